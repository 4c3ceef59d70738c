/*
 * Upgrade2
 */

public class I4jScript_Internal_225 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * False when on Windows with a language id other than exactly "en_US", or when keepUserData is
     * false; otherwise true. Example: macOS in de_DE with keepUserData true gives true.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        if ((com.install4j.api.Util.isWindows() && !context.getLanguageId().equals("en_US"))
            || !context.getBooleanVariable("keepUserData")) {
            return false;
        } else {		
        	return true;
        }
    }

    /**
     * Expects context then action and wraps the boolean.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
