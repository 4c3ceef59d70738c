/*
 * ShowUninstall
 */

public class I4jScript_Internal_218 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * Returns the needToUninstall variable, taking an installer screen rather than an action as
     * its second argument.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception
    {
        return context.getBooleanVariable("needToUninstall");
    }

    /**
     * Casts objects[1] to InstallerScreen, so this script must be given a screen, not an action.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.screens.InstallerScreen) objects[1]));
    }
}
