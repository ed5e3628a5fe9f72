/*
 * Canonicalizes a path and requires it to lie strictly under the app data directory or the parent
 * of either external directory, otherwise throwing IllegalArgumentException.
 */
package vip.jinshengyuan.imgcompress.livephoto

import java.io.File

internal fun ownedLivePhotoFile(
  path: String,
  dataDir: File,
  externalFilesDir: File?,
  externalCacheDir: File?
): File {
  val file = File(path).canonicalFile
  val roots = listOfNotNull(
    dataDir,
    externalFilesDir?.parentFile,
    externalCacheDir?.parentFile
  ).map { candidate -> candidate.canonicalFile }

  require(roots.any { root -> file.path.startsWith(root.path + File.separator) })
  return file
}
