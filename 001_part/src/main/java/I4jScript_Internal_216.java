/*
 * ComputeVars
 */

public class I4jScript_Internal_216 extends com.install4j.runtime.installer.helper.Script
{
    private void eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception
    {
        // Get the language id from the context and store a variant for html/js files as languageId
        //
        String defaultLocaleID = context.getLanguageId();
        // Underscores become hyphens, so "pt_BR" gives languageId "pt-BR" and srcWebappJs
        // "zdesktop.webapp/locales/webapp_pt-BR.js".
        String altLocaleID = defaultLocaleID.replace('_','-');
        context.setVariable("languageId", altLocaleID);
        
        // Setup the name of the language file for internationalization
        //
        String webappJsName = "zdesktop.webapp/locales/webapp_"+altLocaleID+".js";
        context.setVariable("srcWebappJs", webappJsName);
        
        // Setup the uninstaller app name
        //
        String origName = context.getCompilerVariable("sys.fullName");
        String uninstallName = context.getMessage("UninstallerMenuEntry");
        // The full name is used as a regex replacement, so a '$' or '\' in it is read specially.
        // Only the first {0} is replaced; "Uninstall {0}" with "Foo" gives "Uninstall Foo.app".
        uninstallName = uninstallName.replaceFirst("\\{0\\}", origName);
        uninstallName += ".app";
        
        context.setVariable("macUninstaller", uninstallName);        
    }

    protected Object evaluate(Object[] objects) throws Exception
    {
        eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.screens.InstallerScreen) objects[1]);
        return null;
    }
}
