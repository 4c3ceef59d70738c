/*
 * Upgrade4
 */

public class I4jScript_Internal_235 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * True only when keepUserData is false; the same test as I4jScript_Internal_234 and its
     * siblings through 238.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        return !context.getBooleanVariable("keepUserData");
    }

    /**
     * Casts context then action and wraps the negated flag.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
