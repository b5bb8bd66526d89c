/*
 * Runs once for each resource method as the JAX-RS runtime configures it, and registers a request
 * filter only for methods that carry the annotation. The filter asks the checker on every request
 * and, when the check fails, aborts with 403 and the annotation's message as plain text. Methods
 * without the annotation get no filter.
 */
package org.zennoren.plugins.license.api;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.zennoren.plugins.license.EnterpriseLicenseChecker;
import org.zennoren.plugins.license.EnterpriseLicenseCheckerFactory;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;

/**
 * Enforces {@link RequiresLicense}: each call is checked with the licence server.
 */
public class RequiresLicenseFeature implements DynamicFeature {
    private final EnterpriseLicenseCheckerFactory licenseCheckerFactory;

    @Inject
    public RequiresLicenseFeature(EnterpriseLicenseCheckerFactory licenseCheckerFactory) {
        this.licenseCheckerFactory = licenseCheckerFactory;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // Only the annotation on the method itself counts; one placed on the resource class is not
        // read here.
        final RequiresLicense requiresLicense = resourceInfo.getResourceMethod().getAnnotation(RequiresLicense.class);
        if (requiresLicense == null) {
            return;
        }
        // One checker per annotated method, built while the method is configured and reused by
        // every request to it; no schedule is started.
        final EnterpriseLicenseChecker licenseChecker = licenseCheckerFactory.create(requiresLicense.subject(), requiresLicense.message());
        final ContainerRequestFilter filter = request -> {
            if (!licenseChecker.checkLicenseStatus()) {
                // abortWith stops the request before the resource method runs and sends this 403
                // response instead.
                request.abortWith(Response.status(Response.Status.FORBIDDEN)
                        .entity(requiresLicense.message()).type(MediaType.TEXT_PLAIN).build());
            }
        };
        // The context here belongs to this one method, so the filter applies only to it.
        context.register(filter, ContainerRequestFilter.class);
    }
}
