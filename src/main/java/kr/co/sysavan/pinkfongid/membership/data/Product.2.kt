package kr.co.sysavan.pinkfongid.membership.data

/**
 * Sale ids come first, then original-price ids; products without one are skipped and duplicates
 * are kept.
 */
fun List<Product>.allProducts() : List<String> {
    if (this.isEmpty()) return listOf()

    val saleProducts = this
        .mapNotNull { it.inApp?.product }
    val originProducts = this
        .mapNotNull { it.originalPriceInApp?.product }

    return saleProducts + originProducts
}

/**
 * Fills the details in place. A slot already set is never overwritten, so the first matching
 * detail wins. Because of the else-if, one detail fills at most one slot; if both ids are equal, a
 * second detail with that id fills originalDetail. Null or empty input changes nothing.
 */
fun List<Product>?.mergePrice(items: List<ProductDetail>) {
    if (this.isNullOrEmpty() || items.isEmpty()) return

    this.forEach { product ->
        run {
            items.forEach { detail ->
                if ((product.inApp?.product == detail.productId) && (product.saleDetail == null)) {
                    product.saleDetail = detail
                } else if ((product.originalPriceInApp?.product == detail.productId) && (product.originalDetail == null)){
                    product.originalDetail = detail
                }
            }
        }
    }
}

/**
 * Each has* helper returns false for a null or empty list and stops at the first match.
 */
fun List<Product>?.hasTotalSubs() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingTotalSubsByAnyId) {
                exist = true
                break
            }
        }
    }

    return exist
}

fun List<Product>?.hasTotalSubsInOtherId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingTotalSubsByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

fun List<Product>?.hasTotalSubsInCurrentId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingTotalSubsByCurrentId) {
                exist = true
                break
            }
        }
    }

    return exist
}

fun List<Product.Ptv>?.hasPtvSubs() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (ptv in this) {
            if (ptv.isBindingPtvSubsByAnyId) {
                exist = true
                break
            }
        }
    }

    return exist
}

fun List<Product.Ptv>?.hasPtvSubsInOtherId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingPtvSubsByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * A PTV or total subscription bound to another id both count.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingPtvSubsByOtherId || product.isBindingTotalSubsByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

fun List<Product.Ptv>?.hasPtvSubsInCurrentId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingPtvSubsByCurrentId) {
                exist = true
                break
            }
        }
    }

    return exist
}

fun List<Product.Interactive>?.hasNcItemInOtherId() : Boolean {
    var exist = false

    if (!this.isNullOrEmpty()) {
        for (product in this) {
            if (product.isBindingNcItemByOtherId) {
                exist = true
                break
            }
        }
    }

    return exist
}

/**
 * Matches only the inApp id, never the original-price id; returns the first match, or null.
 */
fun <T: Product> List<T>?.getProduct(product: String) : T? {
    if (!this.isNullOrEmpty()) {
        for (p in this) {
            if (p.inApp?.product == product) return p
        }
    }

    return null
}
