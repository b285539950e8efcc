/*
 * Describes one chat upload by its content Uri, name and MIME type.
 */
package com.zenravia.trading.data

import android.net.Uri

data class ChatUpload(val uri: Uri, val name: String, val mime: String)
