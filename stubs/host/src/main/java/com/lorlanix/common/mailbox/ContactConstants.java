// Stand-in for the host server's contact field names.
package com.lorlanix.common.mailbox;

import com.lorlanix.common.service.ServiceException;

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
    public static final String A_callbackPhone = "callbackPhone";
    public static final String A_fileAs = "fileAs";
    public static final String A_fullName = "fullName";
    public static final String A_homeURL = "homeURL";
    public static final String A_image = "image";
    public static final String A_initials = "initials";
    public static final String A_otherFax = "otherFax";

    public enum Attr {
        email, firstName, lastName, userCertificate, anniversary, assistantPhone, birthday, callbackPhone,
        carPhone, company, companyPhone, department, email2, email3, fileAs, fullName, homeCity, homeCountry,
        homeFax, homePhone, homePhone2, homePostalCode, homeState, homeStreet, homeURL, imAddress1,
        imAddress2, imAddress3, image, initials, jobTitle, label, middleName, mobilePhone, namePrefix,
        nameSuffix, nickname, notes, office, otherAsstName, otherCity, otherCountry, otherFax, otherMgrName,
        otherPhone, otherPostalCode, otherState, otherStreet, pager, workCity, workCountry, workFax,
        workPhone, workPhone2, workPostalCode, workState, workStreet, workURL;

        /** The field of the name (in any case); a name that is no contact field is an invalid request. */
        public static Attr fromString(String name) throws ServiceException {
            if (name != null) {
                for (Attr attr : values()) {
                    if (attr.name().equalsIgnoreCase(name)) {
                        return attr;
                    }
                }
            }
            throw ServiceException.INVALID_REQUEST("invalid contact field: " + name, null);
        }
    }

    private ContactConstants() {
    }
}
