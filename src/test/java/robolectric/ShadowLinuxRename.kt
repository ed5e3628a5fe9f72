// Robolectric's libcore.io.Linux lacks rename (android.system.Os.rename does nothing there); this
// shadow adds it over java.nio, keeping Robolectric's own ShadowLinux for the rest. Named in
// robolectric.properties, so the tests and the example host both run with it.
package robolectric

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxRename : ShadowLinux() {
	@Implementation
	fun rename(oldPath: String, newPath: String) {
		Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
	}
}
