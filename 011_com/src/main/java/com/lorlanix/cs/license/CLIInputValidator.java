/*
 * Static checks for license command-line input, each of which reports a problem by throwing.
 * Option checks throw ParseException or IllegalArgumentException. The comparison of typed license
 * codes with the codes stored in the provisioning config first collects every mismatch and then
 * throws one LicenseException that lists them all. Two nested enums hold the accepted operation
 * names for usage-reporting commands and match them without regard to case.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

public class CLIInputValidator {

  public static void validateActivationRequestCertInput(
      CommandLine cl, String productLicenseCode, String networkLicenseCode)
      throws ParseException {
    // String.matches must cover the whole string, so only one or more ASCII digits pass: "0123"
    // passes, while "12a" and "-5" fail.
    final String VALID_LICENSE_PATTERN = "\\d+";
    // At least one of the nl or pl options must be given; a code that is null or empty then skips
    // its digit check below.
    if (!cl.hasOption("nl") && !cl.hasOption("pl")) {
      throw new ParseException(
          "Error - should use the option --offlineActivationRequestCert in conjunction with either --network, --product, or both together");
    }
    if (!StringUtil.isNullOrEmpty(networkLicenseCode)
        && !networkLicenseCode.matches(VALID_LICENSE_PATTERN)) {
      throw new ParseException("Error - network license should be a valid number");
    }
    if (!StringUtil.isNullOrEmpty(productLicenseCode)
        && !productLicenseCode.matches(VALID_LICENSE_PATTERN)) {
      throw new ParseException("Error - product license should be a valid number");
    }
  }

  /**
   * Copies the st and et option values unchecked into a map under exportStartTime and
   * exportEndTime; an absent option stores null.
   */
  public static Map<String, String> buildRequestParams(CommandLine cl) {
    String startTimeStr = cl.getOptionValue("st");
    String endTimeStr = cl.getOptionValue("et");
    Map<String, String> intervals = new HashMap<>();
    intervals.put("exportStartTime", startTimeStr);
    intervals.put("exportEndTime", endTimeStr);
    return intervals;
  }

  public static void validateUsageReportingOpts(String operationType) {

    // The match ignores case, so "RUN" passes; the error message lists the accepted types, for
    // example [status, run].
    if (!UsageReportingRequestAction.isValidOperationType(operationType)) {
      throw new IllegalArgumentException(
          "Error - usage reporting operation type is invalid, allowed operation types are "
              + Arrays.stream(UsageReportingRequestAction.values())
              .map(UsageReportingRequestAction::getType)
              .collect(Collectors.toList()));
    }
  }

  /** No validation is done for a license code that is not passed. */
  public static void validateIfInputCodesAreValid(
      String productLicenseCode, String networkLicenseCode) throws LicenseException {
    // Both codes are checked before anything is thrown, so one exception can report the product
    // and network problems together, each on its own line after the summary.
    List<String> errors = new ArrayList<>();
    validateLicenseCode(
        productLicenseCode, "product", getActivatedProductLicenseCode(), errors);
    validateLicenseCode(
        networkLicenseCode, "network", getActivatedNetworkLicenseCode(), errors);

    if (!errors.isEmpty()) {
      String errorSummary = "Error - input license code validation failed. " ;
      String detailedErrors = String.join("\n", errors);
      throw new LicenseException(errorSummary + "\n" + detailedErrors);
    }
  }

  private static void validateLicenseCode(
      String inputCode, String licenseType, String activatedCode, List<String> errors) {
    // The literal text "null", in any case, is treated the same as a code that was not passed.
    if (StringUtil.isNullOrEmpty(inputCode) || "null".equalsIgnoreCase(inputCode)) {

      return;
    }

    // When nothing is stored, any supplied code is an error; otherwise the input must equal the
    // stored code exactly, including case.
    if (StringUtil.isNullOrEmpty(activatedCode)) {
      errors.add(
          "Invalid "
              + licenseType
              + " license code. No activations found for "
              + licenseType
              + " license in system.");
    } else if (!inputCode.equals(activatedCode)) {
      errors.add(
          "Invalid "
              + licenseType
              + " license code, activated "
              + licenseType
              + " license in system: "
              + activatedCode);
    }
  }

  /**
   * A failed config lookup is logged and returns null, which validateLicenseCode then reports as
   * no activation found.
   */
  private static String getActivatedProductLicenseCode() {
    try {
      return Provisioning.getInstance().getConfig().getNetworkRealtimeLicense();
    } catch (ServiceException e) {
      LorlanixLog.store.error("Error getting activated license code", e);
      return null;
    }
  }

  /**
   * Same fallback as the product lookup: a ServiceException becomes null and is reported as no
   * activation.
   */
  private static String getActivatedNetworkLicenseCode() {
    try {
      return Provisioning.getInstance().getConfig().getOfflineNetworkRealtimeLicense();
    } catch (ServiceException e) {
      LorlanixLog.store.error("Error getting activated network license code", e);
      return null;
    }
  }

  /**
   * Same check as validateUsageReportingOpts, but against the dryRun and csv actions.
   */
  public static void validateZurtDryRunOpts(String operationType) {
    if (!LorlanixUsageReportingModuleAction.isValidOperationType(operationType)) {
      throw new IllegalArgumentException(
          "Error - lorlanix usage reporting module operation type is invalid, allowed operation types are "
              + Arrays.stream(LorlanixUsageReportingModuleAction.values())
              .map(LorlanixUsageReportingModuleAction::getType)
              .collect(Collectors.toList()));
    }
  }

  public enum UsageReportingRequestAction {
    STATUS("status"),
    RUN("run");

    private String type;

    UsageReportingRequestAction(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }

    /**
     * A null value returns false, because equalsIgnoreCase with a null argument is false.
     */
    public static boolean isValidOperationType(String value) {
      for (UsageReportingRequestAction operationType : values()) {
        if (operationType.getType().equalsIgnoreCase(value)) {
          return true;
        }
      }
      return false;
    }
  }

  public enum LorlanixUsageReportingModuleAction {
    DRY_RUN("dryRun"),
    CSV("csv");

    private String type;

    LorlanixUsageReportingModuleAction(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }

    public static boolean isValidOperationType(String value) {
      for (LorlanixUsageReportingModuleAction operationType : values()) {
        if (operationType.getType().equalsIgnoreCase(value)) {
          return true;
        }
      }
      return false;
    }
  }
}
