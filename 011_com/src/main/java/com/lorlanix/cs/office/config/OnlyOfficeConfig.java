/*
 * Models the editor configuration as public fields and nested types, whose field names become JSON
 * keys when serialize hands the object to Gson. Callers build DocumentConfig and EditorConfig and
 * pass them with the document and platform type to the constructor. They may set token afterwards,
 * since the constructor leaves it null.
 */
package com.lorlanix.cs.office.config;

import com.google.gson.Gson;

public class OnlyOfficeConfig {

    public DocType documentType;
    public PlatformType type;
    public DocumentConfig document;
    public EditorConfig editorConfig;
    public String token;

    public OnlyOfficeConfig(DocType docType, PlatformType platformType, DocumentConfig docConfig,
            EditorConfig edConfig) {
        this.documentType = docType;
        this.type = platformType;
        this.document = docConfig;
        this.editorConfig = edConfig;
    }

    public static enum PlatformType {
        desktop, mobile, embedded
    }
    
    public static enum DocType {
        text, spreadsheet, presentation
    }

    public static enum Mode {
        view, edit
    }
    
    public static class EditorConfig {
        public Mode mode;
        public String callbackUrl;
        public String lang;
        /**
         * Starts as an empty UserConfig, so callers can set id and name without creating one
         * first; with both fields null it serializes as an empty object.
         */
        public UserConfig user = new UserConfig();
        public Customization customization;
    }

    public static class DocumentConfig {
        public String title;
        public String url;
        public String fileType;
        public String key;
        public Permissions permissions;
    }
    
    public static class DocumentConversionConfig extends DocumentConfig {
        public String outputtype;
    }

    public static class UserConfig {
        public String id;
        public String name;
    }

    public static class Permissions {
        public Boolean comment;
        public Boolean download;
        public Boolean edit;
        public Boolean fillForms;
        public Boolean modifyFilter;
        public Boolean modifyContentControl;
        public Boolean review;

        /**
         * Derives every flag from the mode. Edit makes all of them true; view makes all of them
         * false except download, which is true in both modes.
         */
        public Permissions(Mode mode) {
            this.edit = mode == Mode.edit;
            this.comment = this.edit;
            this.download = true;
            this.fillForms = this.edit;
            this.modifyFilter = this.edit;
            this.modifyContentControl = this.edit;
            this.review = this.edit;
        }
    }
    
    public static class Customization {
        public Boolean forcesave;
    }

    /**
     * serializes this config to JSON
     */
    public String serialize() {
        // Gson leaves out null fields by default, so unset members such as token or customization
        // do not appear, and enum values are written by name, e.g. "edit".
        return new Gson().toJson(this);
    }

}
