/*
 * Lists the product IDs to look up. Only the Google form also carries a type string.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class ProductDetailRequest : Request {
    data class Google(val productList: List<String>, val type: String) : ProductDetailRequest()
    data class Amazon(val productList: List<String>) : ProductDetailRequest()
}
