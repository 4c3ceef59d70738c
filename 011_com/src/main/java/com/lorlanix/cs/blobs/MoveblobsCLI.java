/*
 * Command line tool that asks a server to move item blobs from one volume to another. Options are
 * registered into a static field, and help is detected on the raw arguments. The parsed values are
 * then checked, packed into a MoveBlobsRequest and sent over SOAP to the admin URL after an admin
 * login, and the counts in the reply are printed. Each call to usage ends the process, so code
 * after such a call never runs.
 */
package com.lorlanix.cs.blobs;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapFaultException;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.soap.SoapTransport;
import com.lorlanix.common.util.CliUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.cs.util.BuildInfo;
import com.lorlanix.cs.util.SoapCLI;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.admin.message.MoveBlobsRequest;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpException;

public class MoveblobsCLI extends SoapCLI {

  /**
   * Shared by setupCommandLineOptions and usage; usage prints help from it, so setup must run
   * before any usage call, as main ensures.
   */
  private static Options options;

  protected MoveblobsCLI() throws ServiceException {};

  @Override
  protected void setupCommandLineOptions() {
    options = getOptions();

    // sourcevolumeid
    Option sourcevolumeid = new Option(
        MoveblobConstants.CLI_UTIL_OPTION_SOURCE_VOLUME_ID,
        MoveblobConstants.CLI_UTIL_OPTION_SOURCE_VOLUME_ID_LONG,
        true, MoveblobConstants.CLI_UTIL_OPTION_SOURCE_VOLUME_ID_DESC);
    // Source and destination are required, so parsing fails when either is missing and the
    // ParseException is reported through usage.
    sourcevolumeid.setRequired(true);
    options.addOption(sourcevolumeid);

    // destinationvolumeid
    Option destinationvoulmeid = new Option(
        MoveblobConstants.CLI_UTIL_OPTION_DESTINATION_VOLUME_ID,
        MoveblobConstants.CLI_UTIL_OPTION_DESTINATION_VOLUME_ID_LONG,
        true, MoveblobConstants.CLI_UTIL_OPTION_DESTINATION_VOLUME_ID_DESC);
    destinationvoulmeid.setRequired(true);
    options.addOption(destinationvoulmeid);

    // types
    Option types = new Option(
        MoveblobConstants.CLI_UTIL_OPTION_TYPES,
        MoveblobConstants.CLI_UTIL_OPTION_TYPES_LONG,
        true, MoveblobConstants.CLI_UTIL_OPTION_TYPES_DESC);
    types.setRequired(false);
    options.addOption(types);

    // query
    Option query = new Option(
        MoveblobConstants.CLI_UTIL_OPTION_QUERY,
        MoveblobConstants.CLI_UTIL_OPTION_QUERY_LONG,
        true, MoveblobConstants.CLI_UTIL_OPTION_QUERY_DESC);
    query.setRequired(false);
    options.addOption(query);

    // maxbytes
    Option maxbytes = new Option(
        MoveblobConstants.CLI_UTIL_OPTION_MAX_BYTES,
        MoveblobConstants.CLI_UTIL_OPTION_MAX_BYTES_LONG,
        true, MoveblobConstants.CLI_UTIL_OPTION_MAX_BYTES_DESC);
    maxbytes.setRequired(false);
    options.addOption(maxbytes);

    // help
    Option help = new Option(
        MoveblobConstants.CLI_UTIL_OPTION_HELP,
        MoveblobConstants.CLI_UTIL_OPTION_HELP_LONG,
        false, MoveblobConstants.CLI_UTIL_OPTION_HELP_DESC);
    // Help takes no argument; a bare -h is handled in main before the required options are
    // checked.
    help.setRequired(false);
    options.addOption(help);
  }

  public static void main(String[] args) {
    CliUtil.toolSetup();
    SoapTransport.setDefaultUserAgent("zmmoveblobs", BuildInfo.VERSION);

    MoveblobsCLI util = null;
    try {
      util = new MoveblobsCLI();
    } catch (ServiceException e) {
      // exitOnException ends the process, so util is never null past this point.
      exitOnException(e);
    }

    util.setupCommandLineOptions();
    // Help is shown before parsing, so that the required options do not refuse a bare -h.
    if (Arrays.asList(args).contains("-" + MoveblobConstants.CLI_UTIL_OPTION_HELP)
        || Arrays.asList(args).contains("--" + MoveblobConstants.CLI_UTIL_OPTION_HELP_LONG)) {
      usage((String) null);
    }

    try {
      CommandLine cl = util.getCommandLine(args);
      // When the parsed command line is null, nothing is sent and main simply returns.
      if (cl != null) {
        String sourceVolumeId = cl.getOptionValue(MoveblobConstants.CLI_UTIL_OPTION_SOURCE_VOLUME_ID);
        String destinationVolumeId = cl.getOptionValue(MoveblobConstants.CLI_UTIL_OPTION_DESTINATION_VOLUME_ID);
        // Absent -t and -q fall back to all and is:anywhere; -mb has no default and stays null.
        String types = cl.getOptionValue(MoveblobConstants.CLI_UTIL_OPTION_TYPES, MoveblobConstants.TYPES_DEFAULT_VALUE);
        String query = cl.getOptionValue(MoveblobConstants.CLI_UTIL_OPTION_QUERY, MoveblobConstants.QUERY_DEFAULT_VALUE);
        // An empty query or the word null in any case, such as -q NULL, ends the tool with status
        // 1.
        if (StringUtil.isNullOrEmpty(query) ||  MoveblobConstants.NULL.equalsIgnoreCase(query)) {
          usage("Invalid query provided. The query cannot be null or empty: " + query);
        }
        String maxBytes = cl.getOptionValue(MoveblobConstants.CLI_UTIL_OPTION_MAX_BYTES);
        moveBlobs(sourceVolumeId, destinationVolumeId, types, query, maxBytes);
      }
    } catch (SoapFaultException e) {
      // A fault returned by the server is printed with the help text, and the tool exits with
      // status 1.
      usage(e.getMessage());
    } catch (ServiceException | JAXBException | HttpException e) {
      // Other service, JAXB and HTTP errors are not reported through usage but rethrown unchecked,
      // so main ends with the JVM's uncaught-exception output.
      throw new RuntimeException(e);
    } catch (ParseException | NumberFormatException e  )  {
      // certain runtime exceptions as well as ParseExceptions should be caught here
      usage(e.getMessage());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static void moveBlobs(String sourceVolumeId, String destinationVolumeId, String types, String query,
      String maxBytes) throws ServiceException, IOException, HttpException, JAXBException {

    // The joined string is used only for the trace log, e.g. sourceVolumeId=1,
    // destinationVolumeId=3, types=all, query=is:anywhere, maxBytes=null.
    String params = String.join(", ",
        "sourceVolumeId="+sourceVolumeId,
        "destinationVolumeId="+destinationVolumeId,
        "types="+types,
        "query="+query,
        "maxBytes="+maxBytes);

    LorlanixLog.extensions.trace(String.format("Zmmoveblobs.moveBolbs(): %s",params));

    MoveBlobsRequest request = new MoveBlobsRequest();
    request.setTypes(types);
    request.setSourceVolumeIds(sourceVolumeId);
    // Short.parseShort accepts only -32768 to 32767, so a destination of 40000 or a non-number
    // throws NumberFormatException, which main reports through usage; the source id is passed on
    // unparsed.
    request.setDestVolumeId(Short.parseShort(destinationVolumeId));
    if(  maxBytes != null) {
      // A non-numeric value such as 10G fails the same way; when -mb is absent no limit is set on
      // the request.
      request.setMaxBytes(Long.parseLong(maxBytes));
    }
    request.setQuery(query);
    Element req = JaxbUtil.jaxbToElement(request);

    // The target server comes from the local config key lorlanix_zmprov_default_soap_server.
    String adminUrl = URLUtil.getAdminURL(LC.lorlanix_zmprov_default_soap_server.value());
    LorlanixLog.extensions.trace(String.format("admin URL for server (%s): %s",LC.lorlanix_zmprov_default_soap_server.value(), adminUrl));

    SoapHttpTransport soap = new SoapHttpTransport(adminUrl);
    SoapProvisioning prov = new SoapProvisioning();
    // The provisioning client logs in as admin against the transport's own URI, and its token is
    // then set on the transport, which the invoke below relies on.
    prov.soapSetURI(soap.getURI());
    prov.soapLorlanixAdminAuthenticate();
    soap.setAuthToken(prov.getAuthToken());

    Element response = soap.invoke(req);

    handleResponse(response);
  }

  private static void handleResponse(Element response) throws ServiceException {

    // Extract attributes from the response element
    String numBlobsMoved = response.getAttribute("numBlobsMoved");
    String numBytesMoved = response.getAttribute("numBytesMoved");
    String totalMailboxes = response.getAttribute("totalMailboxes");

    // Since each label ends in a colon and space, the printed line for 12 blobs reads "Blobs
    // Moved:  12" with two spaces.
    LorlanixLog.extensions.trace(String.format("Zmmoveblobs.moveBlobs(): MoveBlobsResponse: %s=%s, %s=%s, %s=%s",
        MoveblobConstants.BLOBS_MOVED, numBlobsMoved,
        MoveblobConstants.BYTES_MOVED, numBytesMoved,
        MoveblobConstants.TOTAL_MAILBOXES, totalMailboxes));

    // print results
    System.out.printf("%s %s%n%s %s%n%s %s%n",
        MoveblobConstants.BLOBS_MOVED, numBlobsMoved,
        MoveblobConstants.BYTES_MOVED, numBytesMoved,
        MoveblobConstants.TOTAL_MAILBOXES, totalMailboxes);
  }

  /**
   * Prints the message to standard error if one is given, then the help to standard output, and
   * exits; callers such as the query check rely on it never returning.
   */
  private static void usage(String errmsg) {
    if (errmsg != null) {
      System.err.println(MoveblobConstants.ERROR + errmsg);
    }
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(MoveblobConstants.ZM_MOVE_BLOBS_OPTIONS, options);
    // Exits 0 only when errmsg is null, as for help; every other call passes a message and exits 1.
    System.exit((errmsg == null) ? 0 : 1);
  }

  /**
   * Prints only the message, to standard output, with no help text, and exits with status 1.
   */
  protected static void exitOnException(Throwable e) {
    System.out.println(e.getMessage());
    System.exit(1);
  }

  @Override
  protected String getCommandUsage() {
    return MoveblobConstants.ZM_MOVE_BLOBS_OPTIONS;
  }
}
