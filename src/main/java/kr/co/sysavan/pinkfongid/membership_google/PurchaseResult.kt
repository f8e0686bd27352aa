package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/** What the billing flow answered, handed from onPurchasesUpdated to the waiting launch. */
class PurchaseResult(val billingResult: BillingResult, val purchases: List<Purchase>?)
