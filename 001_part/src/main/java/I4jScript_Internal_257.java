/*
 * Returns true only on macOS; eval takes just the installer context, so evaluate casts and uses
 * only the first argument.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_257 extends Script {
    private boolean eval(InstallerContext __context_) throws Exception {
                return Util.isMacOS();
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0]));
    }
}
