/*
 * With keepUserData false this returns the opposite of I4jScript_Internal_245; with keepUserData
 * true both return false.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_246 extends Script {
    private boolean eval(InstallerContext __context_, InstallAction __action_) throws Exception {
         // The language check is an exact string match, so en_GB also counts as a non-English
         // language here.
         if ( Util.isWindows() &&  (!__context_.getLanguageId().equals("en_US")) && !__context_.getBooleanVariable("keepUserData"))
                return true;
                return false;
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
