package vip.milkidc.imgcompress.imagehd

private class ImageHdUserException(message: String) : RuntimeException(message)
