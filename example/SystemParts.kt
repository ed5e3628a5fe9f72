// The host's system side: registers the documents and media provider stand-ins from stubs/ and
// answers the media store's consent requests as the system would once the user has answered.
package example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import org.robolectric.Robolectric

object SystemParts {
	const val DOCUMENTS = "com.android.externalstorage.documents"
	const val DELETE_REQUEST = "com.android.providers.media.action.DELETE_REQUEST"

	fun register(app: Application) {
		Robolectric.buildContentProvider(com.android.externalstorage.ExternalStorageProvider::class.java).create(ProviderInfo().apply {
			authority = DOCUMENTS
			exported = true
			grantUriPermissions = true
			readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
			writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
		})
		Robolectric.buildContentProvider(com.android.providers.media.MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
	}

	/** Deletes what a delete request names when the user approves it; the result code the requester gets. */
	fun consent(app: Application, request: Intent, approve: Boolean): Int {
		if (!approve) return Activity.RESULT_CANCELED
		@Suppress("DEPRECATION")
		val uris = request.getParcelableArrayListExtra<Uri>("uris") ?: arrayListOf()
		app.contentResolver.call(android.provider.MediaStore.AUTHORITY, "delete_approved", null, android.os.Bundle().apply { putParcelableArrayList("uris", uris) })
		return Activity.RESULT_OK
	}
}
