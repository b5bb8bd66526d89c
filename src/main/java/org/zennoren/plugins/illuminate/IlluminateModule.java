package org.zennoren.plugins.illuminate;

import com.google.inject.AbstractModule;

import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.MongoBundleDao;

public class IlluminateModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(BundleDao.class).to(MongoBundleDao.class);
    }
}
