/*
 * Holds the outcome of a purchase as a result code and a description, usable with Java
 * serialization and Gson.
 */
package com.alsaro.billing

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PurchaseResult(val resultCode: ResultCode, val description: String) : Serializable {
    companion object {
        /**
         * One shared instance, COMPLETED with an empty description, is returned by every
         * getDefault call.
         */
        private val defaultResult = PurchaseResult(ResultCode.COMPLETED, "")

        fun getDefault() : PurchaseResult {
            return defaultResult
        }
    }

    enum class ResultCode {
        @SerializedName("COMPLETED") COMPLETED,
        @SerializedName("USER_CANCELED") USER_CANCELED,
        @SerializedName("STORE_UNAVAILABLE") STORE_UNAVAILABLE,
        @SerializedName("PURCHASE_FAILED") PURCHASE_FAILED
    }
}
