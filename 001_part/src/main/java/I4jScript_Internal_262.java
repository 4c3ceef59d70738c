/*
 * True only on macOS when createDesktopLinkAction is true; isMacOS is tested first, so on other
 * platforms the variable is never read, and on macOS with it false the result is false.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_262 extends Script {
    private boolean eval(InstallerContext __context_, InstallAction __action_) throws Exception {
                if ( Util.isMacOS() && __context_.getBooleanVariable("createDesktopLinkAction") )
                    return true;
                return false;
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
