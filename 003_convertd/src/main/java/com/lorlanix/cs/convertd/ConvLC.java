/*
 * Declares the conversion daemon's local config keys and gives each one a default in a static
 * initializer. The keys are public static fields, and TransformationConfig reads their values
 * through them. The initializer runs once, when the class is first used. It comes after the key
 * fields because static initializers run in source order, and the keys must exist before
 * setDefault is called on them.
 */
package com.lorlanix.cs.convertd;

import com.lorlanix.common.localconfig.KnownKey;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Local config keys for the conversion daemon. The defaults set in the static block apply whenever
 * no value is configured; the daemon's configuration files default to the convertd folder beside
 * the program's classes, its data to the convertd folder of the temporary directory.
 */
public class ConvLC {

    public static final KnownKey convertd_bind_address = new KnownKey("convertd_bind_address");
    public static final KnownKey convertd_port = new KnownKey("convertd_port");
    public static final KnownKey convertd_num_threads = new KnownKey("convertd_num_threads");
    public static final KnownKey convertd_max_idle_seconds = new KnownKey("convertd_max_idle_seconds");
    public static final KnownKey convertd_max_count_to_quit_vm = new KnownKey("convertd_max_count_to_quit_vm");
    public static final KnownKey convertd_engine = new KnownKey("convertd_engine");
    public static final KnownKey convertd_base_dir = new KnownKey("convertd_base_dir");
    public static final KnownKey convertd_cache_dir = new KnownKey("convertd_cache_dir");
    public static final KnownKey convertd_extract_max_bytes = new KnownKey("convertd_extract_max_bytes");
    public static final KnownKey convertd_log4j_properties = new KnownKey("convertd_log4j_properties");
    public static final KnownKey convertd_verity_conf_path = new KnownKey("convertd_verity_conf_path");
    public static final KnownKey convertd_verity_export_ini_path = new KnownKey("convertd_verity_export_ini_path");
    public static final KnownKey convertd_verity_export_bin_path = new KnownKey("convertd_verity_export_bin_path");
    public static final KnownKey convertd_verity_filter_bin_path = new KnownKey("convertd_verity_filter_bin_path");

    static {
        // Configuration-file defaults are built from conf and data defaults from base, so moving
        // either folder moves every path built from it.
        String conf;
        try {
            // The folder is a child named convertd of the class's code source location; a location
            // of /opt/app/classes/ gives /opt/app/classes/convertd.
            conf = new File(new File(ConvLC.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                    "convertd").getPath();
        } catch (URISyntaxException e) {
            // If the location cannot become a URI, a relative path is used, which File resolves
            // against the working directory.
            conf = "convertd";
        }
        // With java.io.tmpdir set to /tmp this gives /tmp/convertd.
        String base = new File(System.getProperty("java.io.tmpdir"), "convertd").getPath();
        convertd_bind_address.setDefault("127.0.0.1");
        convertd_port.setDefault(7040);
        convertd_num_threads.setDefault(4);
        // This value is in seconds; TransformationConfig multiplies it by 1000, so the default is
        // 300000 ms.
        convertd_max_idle_seconds.setDefault(300);
        // This is the number of watchdog checks without progress before the daemon quits.
        convertd_max_count_to_quit_vm.setDefault(10);
        // The value is a simple class name in this package, not a fully qualified one.
        convertd_engine.setDefault("VerityEngine");
        convertd_base_dir.setDefault(base);
        // The cache sits under the base folder, for example /tmp/convertd/cache.
        convertd_cache_dir.setDefault(new File(base, "cache").getPath());
        // 10 * 1024 * 1024 is 10485760 bytes.
        convertd_extract_max_bytes.setDefault(10 * 1024 * 1024);
        convertd_log4j_properties.setDefault(new File(conf, "log4j.properties").getPath());
        convertd_verity_conf_path.setDefault(conf);
        convertd_verity_export_ini_path.setDefault(new File(conf, "export.ini").getPath());
        // The export and filter binaries both default to the same bin folder under conf.
        convertd_verity_export_bin_path.setDefault(new File(conf, "bin").getPath());
        convertd_verity_filter_bin_path.setDefault(new File(conf, "bin").getPath());
    }
}
