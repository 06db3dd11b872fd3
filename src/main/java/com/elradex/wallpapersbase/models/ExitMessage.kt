/*
 * Gson-mapped pair of an image string and an address, where the address comes from the JSON key
 * "adres".
 */
package com.elradex.wallpapersbase.models

import com.google.gson.annotations.SerializedName

data class ExitMessage(val img: String,
                       @SerializedName("adres")
                       val address: String)
