/*
 * Holds the strings used by the blob move command line tool. For each option there is a short
 * name, a long name and a help text. It also holds the defaults, the output labels and the usage
 * line.
 */
package com.lorlanix.cs.blobs;

public class MoveblobConstants {
  /**
   * Each option's short name, long name and description are passed together to one Option
   * constructor in MoveblobsCLI.
   */
  public static final String CLI_UTIL_OPTION_SOURCE_VOLUME_ID = "sid";
  public static final String CLI_UTIL_OPTION_SOURCE_VOLUME_ID_LONG = "sourcevolumeid";
  public static final String CLI_UTIL_OPTION_SOURCE_VOLUME_ID_DESC = "Source volume ID";

  public static final String CLI_UTIL_OPTION_DESTINATION_VOLUME_ID = "did";
  public static final String CLI_UTIL_OPTION_DESTINATION_VOLUME_ID_LONG = "destinationvolumeid";
  public static final String CLI_UTIL_OPTION_DESTINATION_VOLUME_ID_DESC = "Destination volume ID";

  public static final String CLI_UTIL_OPTION_TYPES = "t";
  public static final String CLI_UTIL_OPTION_TYPES_LONG = "types";
  public static final String CLI_UTIL_OPTION_TYPES_DESC = "Comma-separated list of item types or 'all'";

  public static final String CLI_UTIL_OPTION_QUERY = "q";
  public static final String CLI_UTIL_OPTION_QUERY_LONG = "query";
  public static final String CLI_UTIL_OPTION_QUERY_DESC = "Query parameters (default: 'is:anywhere')";

  public static final String CLI_UTIL_OPTION_MAX_BYTES = "mb";
  public static final String CLI_UTIL_OPTION_MAX_BYTES_LONG = "maxbytes";
  public static final String CLI_UTIL_OPTION_MAX_BYTES_DESC = "Limit for the total number of bytes to move";

  /**
   * The help names are also matched against the raw arguments before parsing, as -h and --help, so
   * renaming them changes that check too.
   */
  public static final String CLI_UTIL_OPTION_HELP = "h";
  public static final String CLI_UTIL_OPTION_HELP_LONG = "help";
  public static final String CLI_UTIL_OPTION_HELP_DESC = "Show usage summary.";

  /**
   * These are used when -t or -q is absent; an explicit empty -q value replaces the default and is
   * then refused in main.
   */
  public static final String TYPES_DEFAULT_VALUE = "all";
  public static final String QUERY_DEFAULT_VALUE = "is:anywhere";

  /**
   * These labels already end in a colon and space, and both the printed output and the trace add
   * their own separator after them.
   */
  public static final String BLOBS_MOVED = "Blobs Moved: ";
  public static final String BYTES_MOVED = "Bytes Moved: ";
  public static final String TOTAL_MAILBOXES = "Total Mailboxes: ";

  public static final String ZM_MOVE_BLOBS_OPTIONS = "zmmoveblobs <options>";
  public static final String ERROR = "Error: ";
  /**
   * Compared case-insensitively with the query, so a literal null in any case is refused as a
   * query.
   */
  public static final String NULL = "null";
}
