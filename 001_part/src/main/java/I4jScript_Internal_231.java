/*
 * OverrideDefault1
 */

public class I4jScript_Internal_231 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * True when the ApplicationRegistry has no installation for this application id (null or empty
     * array), false when one exists; the inverse of I4jScript_Internal_213, returned as a
     * primitive.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        com.install4j.api.ApplicationRegistry.ApplicationInfo[] applicationInfos = com.install4j.api.ApplicationRegistry.getApplicationInfoById(context.getApplicationId());
        if (applicationInfos != null && applicationInfos.length > 0) {
            return false;
        }
        return true;
    }

    /**
     * Casts context and action in that order and wraps the boolean.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
