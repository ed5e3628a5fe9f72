package vip.milkidc.imgcompress.imagehd

internal class ImageHdUserException(message: String) : RuntimeException(message)
