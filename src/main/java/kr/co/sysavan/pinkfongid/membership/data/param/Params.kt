package kr.co.sysavan.pinkfongid.membership.data.param

/** The parameters of a membership or market call, each built by its [Builder]. */
abstract class Params {
    abstract class Builder<B> {
        abstract fun build(): Params
    }
}
