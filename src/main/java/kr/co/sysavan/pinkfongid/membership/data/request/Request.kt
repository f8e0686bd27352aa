package kr.co.sysavan.pinkfongid.membership.data.request

/** A request of the membership layers. */
interface Request
