package com.lorlanix.cs.convertd;

import java.io.File;

/**
 * The conversion daemon's settings, read from its local config keys ({@link ConvLC}).
 */
public final class TransformationConfig {

    private static final TransformationConfig INSTANCE = new TransformationConfig();

    private TransformationConfig() {
    }

    public static TransformationConfig getInstance() {
        return INSTANCE;
    }

    public String getBindAddress() {
        return ConvLC.convertd_bind_address.value();
    }

    public int getPort() {
        return ConvLC.convertd_port.intValue();
    }

    public int getNumThreads() {
        return ConvLC.convertd_num_threads.intValue();
    }

    public int getMaxIdleTimeMillis() {
        return ConvLC.convertd_max_idle_seconds.intValue() * 1000;
    }

    /**
     * The number of watchdog checks without progress after which the daemon shuts down.
     */
    public int getMaxCountToQuitVM() {
        return ConvLC.convertd_max_count_to_quit_vm.intValue();
    }

    /**
     * The simple name of the engine class in this package.
     */
    public String getEngineName() {
        return ConvLC.convertd_engine.value();
    }

    /**
     * The folder that holds the engine's in-processing and crash records.
     */
    public File getBaseDir() {
        return new File(ConvLC.convertd_base_dir.value());
    }

    /**
     * The folder under which converted documents are written.
     */
    public String getConversionCacheDir() {
        return ConvLC.convertd_cache_dir.value();
    }
}
