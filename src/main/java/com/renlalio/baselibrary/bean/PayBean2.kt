package com.renlalio.baselibrary.bean

/** An order to pay, posted to the pay server. */
data class PayBean2(
    val orderName: String,
    val price: Float,
    val describe: String,
    val packageName: String,
    val appName: String,
    val payWay: Int
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "order_name" to orderName, "price" to price, "describe" to describe,
        "package" to packageName, "app_name" to appName, "pay_way" to payWay
    )
}
