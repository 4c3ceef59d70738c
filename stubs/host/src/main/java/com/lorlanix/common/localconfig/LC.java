// Stand-in for the host server's local config: keys read from the XML file named by the system
// property lorlanix.config (<localconfig><key name="k"><value>v</value></key></localconfig>),
// with the defaults below. Every address points at this machine.
package com.lorlanix.common.localconfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class LC {

    public static final KnownKey lorlanix_zmprov_default_soap_server = new KnownKey("lorlanix_zmprov_default_soap_server", "localhost");
    public static final KnownKey lorlanix_admin_service_port = new KnownKey("lorlanix_admin_service_port", "7071");
    /** The scheme of the admin service's URL, joined directly to the host name (so it ends with "://"). */
    public static final KnownKey lorlanix_admin_service_scheme = new KnownKey("lorlanix_admin_service_scheme", "https://");
    public static final KnownKey lorlanix_server_hostname = new KnownKey("lorlanix_server_hostname", "localhost");
    public static final KnownKey lorlanix_ldap_user = new KnownKey("lorlanix_ldap_user", "admin");
    public static final KnownKey lorlanix_ldap_password = new KnownKey("lorlanix_ldap_password", "admin");
    public static final KnownKey mailbox_port = new KnownKey("mailbox_port", "7070");
    public static final KnownKey mailbox_bind_address = new KnownKey("mailbox_bind_address", "127.0.0.1");
    public static final KnownKey imap_bind_port = new KnownKey("imap_bind_port", "7143");
    public static final KnownKey license_daemon_server_host = new KnownKey("license_daemon_server_host", "localhost");
    public static final KnownKey lorlanix_store_dir = new KnownKey("lorlanix_store_dir",
            new java.io.File(System.getProperty("java.io.tmpdir"), "lorlanix-store").getPath());
    public static final KnownKey lorlanix_bin_dir = new KnownKey("lorlanix_bin_dir", "stubs/bin");
    public static final KnownKey lorlanix_sm_blob_mover_parallelism_level = new KnownKey("lorlanix_sm_blob_mover_parallelism_level", "0");
    public static final KnownKey lorlanix_hybrid_blob_mover_enabled = new KnownKey("lorlanix_hybrid_blob_mover_enabled", "true");
    public static final KnownKey mailboxd_keystore = new KnownKey("mailboxd_keystore",
            new java.io.File(System.getProperty("java.io.tmpdir"), "lorlanix-host/keystore.jks").getPath());
    public static final KnownKey mailboxd_keystore_password = new KnownKey("mailboxd_keystore_password", "lorlanix");
    public static final KnownKey lorlanix_log4j_properties = new KnownKey("lorlanix_log4j_properties", "");
    public static final KnownKey lorlanix_log = new KnownKey("lorlanix_log", "lorlanix.log");
    public static final KnownKey ldap_host = new KnownKey("ldap_host", "localhost");
    public static final KnownKey httpclient_soaphttptransport_so_timeout = new KnownKey("httpclient_soaphttptransport_so_timeout", "300000");
    public static final KnownKey cli_httpclient_soaphttptransport_so_timeout = new KnownKey("cli_httpclient_soaphttptransport_so_timeout", "300000");
    public static final KnownKey lorlanix_license_election_leader_lorlanixId = new KnownKey("lorlanix_license_election_leader_lorlanixId", "");
    public static final KnownKey lds_client_connection_request_timeout_millis = new KnownKey("lds_client_connection_request_timeout_millis", "5000");
    public static final KnownKey lds_client_connection_timeout_millis = new KnownKey("lds_client_connection_timeout_millis", "5000");
    public static final KnownKey lds_client_socket_timeout_millis = new KnownKey("lds_client_socket_timeout_millis", "10000");
    public static final KnownKey lds_client_max_connection = new KnownKey("lds_client_max_connection", "20");
    public static final KnownKey lds_client_max_per_route = new KnownKey("lds_client_max_per_route", "10");
    public static final KnownKey lds_client_max_idle_time_seconds = new KnownKey("lds_client_max_idle_time_seconds", "60");
    public static final KnownKey lds_client_max_retries = new KnownKey("lds_client_max_retries", "1");
    public static final KnownKey lorlanix_s3_connection_request_timeout_ms = new KnownKey("lorlanix_s3_connection_request_timeout_ms", "20000");
    public static final KnownKey lorlanix_sm_openio_connection_request_timeout_ms = new KnownKey("lorlanix_sm_openio_connection_request_timeout_ms", "20000");
    public static final KnownKey smime_truststore = new KnownKey("smime_truststore",
            System.getProperty("java.home") + "/lib/security/cacerts");
    public static final KnownKey smime_truststore_password = new KnownKey("smime_truststore_password", "changeit");
    public static final KnownKey lorlanix_class_two_factor_auth_factory = new KnownKey("lorlanix_class_two_factor_auth_factory",
            "com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth$DefaultFactory");
    public static final KnownKey lorlanix_two_factor_apppasswd_update_authtime = new KnownKey("lorlanix_two_factor_apppasswd_update_authtime", "false");
    public static final KnownKey lorlanix_two_factor_auth_resend_email_wait_seconds = new KnownKey("lorlanix_two_factor_auth_resend_email_wait_seconds", "60");
    /** Where the office suite is installed, and the file extensions that document editing opens as text documents, spreadsheets and presentations. */
    public static final KnownKey oo_linux_install_path = new KnownKey("oo_linux_install_path", "/usr/lib/libreoffice");
    public static final KnownKey doc_editing_supported_document_formats = new KnownKey("doc_editing_supported_document_formats",
            "doc,docx,docm,dot,dotx,dotm,odt,ott,fodt,rtf,txt,epub");
    public static final KnownKey doc_editing_supported_spreadsheet_formats = new KnownKey("doc_editing_supported_spreadsheet_formats",
            "xls,xlsx,xlsm,xlt,xltx,xltm,ods,ots,fods,csv");
    public static final KnownKey doc_editing_supported_presentation_formats = new KnownKey("doc_editing_supported_presentation_formats",
            "ppt,pptx,pptm,pps,ppsx,ppsm,pot,potx,potm,odp,otp,fodp");

    /** The ActiveSync protocol versions that the server offers. */
    public static final KnownKey lorlanix_activesync_versions = new KnownKey("lorlanix_activesync_versions", "2.0,2.1,2.5,12.0,12.1,14.0,14.1,16.0");
    /** The shortest and longest wait (seconds) of an ActiveSync Ping or Sync. */
    public static final KnownKey lorlanix_activesync_heartbeat_interval_min = new KnownKey("lorlanix_activesync_heartbeat_interval_min", "60");
    public static final KnownKey lorlanix_activesync_heartbeat_interval_max = new KnownKey("lorlanix_activesync_heartbeat_interval_max", "3540");
    /** How many entries the ActiveSync caches (ping metadata, locks, requests) keep. */
    public static final KnownKey lorlanix_activesync_general_cache_size = new KnownKey("lorlanix_activesync_general_cache_size", "10000");
    /** How many sync states the ActiveSync cache keeps, and for how long unused (seconds). */
    public static final KnownKey lorlanix_activesync_metadata_cache_max_size = new KnownKey("lorlanix_activesync_metadata_cache_max_size", "10000");
    public static final KnownKey lorlanix_activesync_metadata_cache_expiration = new KnownKey("lorlanix_activesync_metadata_cache_expiration", "900");
    /** Whether an ActiveSync Sync of several folders syncs them in parallel. */
    public static final KnownKey lorlanix_activesync_parallel_sync_enabled = new KnownKey("lorlanix_activesync_parallel_sync_enabled", "false");
    /** How many recipients an ActiveSync ResolveRecipients asks free/busy of. */
    public static final KnownKey lorlanix_activesync_fb_max_number_of_recipient = new KnownKey("lorlanix_activesync_fb_max_number_of_recipient", "100");
    /** Whether logins are logged to the account log too. */
    public static final KnownKey lorlanix_additional_logging = new KnownKey("lorlanix_additional_logging", "false");
    /** The threads that ask the other mail servers, and how long (seconds) each answer is waited for. */
    public static final KnownKey compute_aggregate_quota_threads = new KnownKey("compute_aggregate_quota_threads", "10");
    public static final KnownKey httpclient_internal_connmgr_mailbox_timeout = new KnownKey("httpclient_internal_connmgr_mailbox_timeout", "60");
    /** How many device statuses are asked of each other server, and in all. */
    public static final KnownKey httpclient_mdm_devices_limit_per_server = new KnownKey("httpclient_mdm_devices_limit_per_server", "100");
    public static final KnownKey httpclient_mdm_devices_total_limit = new KnownKey("httpclient_mdm_devices_total_limit", "1000");
    public static final KnownKey ews_service_wsdl_location = new KnownKey("ews_service_wsdl_location", "classpath:com/microsoft/schemas/exchange/services/_2006/messages/");
    /** The iCalendar file of the server's well-known time zones (VTIMEZONEs). */
    public static final KnownKey timezone_file = new KnownKey("timezone_file", "stubs/conf/timezones.ics");
    /** Whether calendar summaries of a range are served from the calendar cache. */
    public static final KnownKey calendar_cache_enabled = new KnownKey("calendar_cache_enabled", "true");
    public static final KnownKey debug_disable_calendar_tz_match_by_id = new KnownKey("debug_disable_calendar_tz_match_by_id", "false");

    private static String loadedPath;
    private static Map<String, String> values = new HashMap<>();

    private LC() {
    }

    /** The value of a key that the code names only by its string, or null. */
    public static String get(String key) {
        return fileValues().get(key);
    }

    /** The values of the config file, read again whenever lorlanix.config names another file. */
    static synchronized Map<String, String> fileValues() {
        String path = System.getProperty("lorlanix.config");
        if (path == null || path.equals(loadedPath)) {
            return values;
        }
        Map<String, String> read = new HashMap<>();
        File file = new File(path);
        if (file.isFile()) {
            try {
                Document doc = new SAXReader().read(file);
                for (Element key : (List<Element>) doc.getRootElement().elements("key")) {
                    read.put(key.attributeValue("name"), key.elementTextTrim("value"));
                }
            } catch (DocumentException e) {
                throw new IllegalStateException("cannot read local config " + path, e);
            }
        }
        loadedPath = path;
        values = read;
        return values;
    }
}
