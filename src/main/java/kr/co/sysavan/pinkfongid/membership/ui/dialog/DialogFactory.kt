package kr.co.sysavan.pinkfongid.membership.ui.dialog

/** Shows a dialog for its params. */
interface DialogFactory<P : DialogFactory.Params> {
    fun show(params: P)

    interface Params
}
