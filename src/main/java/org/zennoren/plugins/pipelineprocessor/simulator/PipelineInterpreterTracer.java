/*
 * Gives IlluminateMessageProcessor a listener whose four callbacks each append one text entry to
 * the trace, so a run reads start, one line per rule, then finish. took() reads the same
 * stopwatch, so it gives the total time at the moment it is called. The list is never cleared, so
 * each simulation needs a fresh tracer.
 */
package org.zennoren.plugins.pipelineprocessor.simulator;

import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.pipelineprocessor.processors.listeners.InterpreterListener;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Records what its listener hears, each step with the microseconds since the tracer was created.
 */
public class PipelineInterpreterTracer {
    /**
     * Started at construction, so each time counts from when the tracer was made, not from when
     * processing began.
     */
    private final Stopwatch timer = Stopwatch.createStarted();
    /**
     * Copy-on-write, so the list can be iterated while the listener keeps appending.
     */
    private final List<PipelineInterpreterTrace> executionTrace = new CopyOnWriteArrayList<>();

    private final InterpreterListener simulatorInterpreterListener = new InterpreterListener() {
        @Override
        public void startProcessing() {
            trace("Starting message processing");
        }

        @Override
        public void satisfyRule(String ruleTitle) {
            trace(f("Evaluated rule '%s' as true, setting its fields", ruleTitle));
        }

        @Override
        public void dissatisfyRule(String ruleTitle) {
            trace(f("Evaluated rule '%s' as false, skipping", ruleTitle));
        }

        @Override
        public void finishProcessing() {
            trace("Finished message processing");
        }
    };

    public InterpreterListener getSimulatorInterpreterListener() {
        return simulatorInterpreterListener;
    }

    /**
     * Returns the live list, not a copy, so steps recorded later also show up in it.
     */
    public List<PipelineInterpreterTrace> getExecutionTrace() {
        return executionTrace;
    }

    public long took() {
        return timer.elapsed(TimeUnit.MICROSECONDS);
    }

    private void trace(String message) {
        // Stamps each entry with the elapsed microseconds at the moment it is recorded.
        executionTrace.add(new PipelineInterpreterTrace(took(), message));
    }

    public record PipelineInterpreterTrace(long time, String message) {
    }
}
