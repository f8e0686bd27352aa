package kr.co.sysavan.pinkfongid.membership.ui.dialog

import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI

// non-focusable 하게 해서 show() 를 하더라도 시스템 UI 가 눈에 띄지 않게 한다
fun AlertDialog.showAndHideSystemUI() = showWithCurrentSystemUI(null)
