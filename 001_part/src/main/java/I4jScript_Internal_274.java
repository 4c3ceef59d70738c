/*
 * Returns true only when the installer runs on macOS; evaluate still casts both the context and
 * the action argument, though the check reads neither.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_274 extends Script {
    private boolean eval(InstallerContext __context_, InstallAction __action_) throws Exception {
                return Util.isMacOS();
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
