// Stand-in for the host server's contact field names.
package com.lorlanix.common.mailbox;

public final class ContactConstants {

    public static final String A_email = "email";
    public static final String A_firstName = "firstName";
    public static final String A_lastName = "lastName";
    public static final String A_userCertificate = "userCertificate";
    /** The other fields of a contact that mobile devices sync. */
    public static final String A_anniversary = "anniversary";
    public static final String A_assistantPhone = "assistantPhone";
    public static final String A_birthday = "birthday";
    public static final String A_carPhone = "carPhone";
    public static final String A_company = "company";
    public static final String A_companyPhone = "companyPhone";
    public static final String A_department = "department";
    public static final String A_email2 = "email2";
    public static final String A_email3 = "email3";
    public static final String A_homeCity = "homeCity";
    public static final String A_homeCountry = "homeCountry";
    public static final String A_homeFax = "homeFax";
    public static final String A_homePhone = "homePhone";
    public static final String A_homePhone2 = "homePhone2";
    public static final String A_homePostalCode = "homePostalCode";
    public static final String A_homeState = "homeState";
    public static final String A_homeStreet = "homeStreet";
    public static final String A_imAddress1 = "imAddress1";
    public static final String A_imAddress2 = "imAddress2";
    public static final String A_imAddress3 = "imAddress3";
    public static final String A_jobTitle = "jobTitle";
    public static final String A_middleName = "middleName";
    public static final String A_mobilePhone = "mobilePhone";
    public static final String A_namePrefix = "namePrefix";
    public static final String A_nameSuffix = "nameSuffix";
    public static final String A_nickname = "nickname";
    public static final String A_notes = "notes";
    public static final String A_office = "office";
    public static final String A_otherAsstName = "otherAsstName";
    public static final String A_otherCity = "otherCity";
    public static final String A_otherCountry = "otherCountry";
    public static final String A_otherMgrName = "otherMgrName";
    public static final String A_otherPhone = "otherPhone";
    public static final String A_otherPostalCode = "otherPostalCode";
    public static final String A_otherState = "otherState";
    public static final String A_otherStreet = "otherStreet";
    public static final String A_pager = "pager";
    public static final String A_phoneticCompany = "phoneticCompany";
    public static final String A_phoneticFirstName = "phoneticFirstName";
    public static final String A_phoneticLastName = "phoneticLastName";
    public static final String A_workCity = "workCity";
    public static final String A_workCountry = "workCountry";
    public static final String A_workFax = "workFax";
    public static final String A_workPhone = "workPhone";
    public static final String A_workPhone2 = "workPhone2";
    public static final String A_workPostalCode = "workPostalCode";
    public static final String A_workState = "workState";
    public static final String A_workStreet = "workStreet";
    public static final String A_workURL = "workURL";

    public enum Attr {
        email, firstName, lastName, userCertificate
    }

    private ContactConstants() {
    }
}
