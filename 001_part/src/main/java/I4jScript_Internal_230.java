/*
 * AbortFinal
 */

public class I4jScript_Internal_230 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * False on Windows or macOS and true on all other platforms, matching I4jScript_Internal_221
     * and negating I4jScript_Internal_217.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        if (com.install4j.api.Util.isWindows() || com.install4j.api.Util.isMacOS()) {
        	return false;
        } else {		
        	return true;
        }
    }

    /**
     * Expects context then action, or the casts fail.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
