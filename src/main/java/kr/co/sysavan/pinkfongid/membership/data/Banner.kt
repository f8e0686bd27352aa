package kr.co.sysavan.pinkfongid.membership.data

/** A header image model of the product page. */
interface Banner
