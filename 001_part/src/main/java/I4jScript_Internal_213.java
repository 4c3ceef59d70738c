/*
 * OverrideDefault2
 */

public class I4jScript_Internal_213 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * Looks up this installer's application id in install4j's ApplicationRegistry and returns
     * Boolean.TRUE if at least one installation is registered; a null or empty array gives
     * Boolean.FALSE.
     */
    private Object eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        com.install4j.api.ApplicationRegistry.ApplicationInfo[] applicationInfos = com.install4j.api.ApplicationRegistry.getApplicationInfoById(context.getApplicationId());
        if (applicationInfos != null && applicationInfos.length > 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Arguments must arrive as context then action, or the casts throw ClassCastException.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
