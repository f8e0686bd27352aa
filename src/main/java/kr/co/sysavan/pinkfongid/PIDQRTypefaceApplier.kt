/*
 * Walks a view tree and gives each TextView the face from a weight-keyed map whose key is nearest
 * to the weight that view already asks for. Fake bold is added when a heavy weight falls back to a
 * lighter face, and an empty map leaves every view unchanged.
 */
package kr.co.sysavan.pinkfongid

import android.graphics.Typeface
import android.os.Build
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.abs

internal object PIDQRTypefaceApplier {
    fun apply(root: ViewGroup, weights: Map<Int, Typeface>) {
        if (weights.isEmpty()) return
        root.applyRecursively(weights)
    }

    private fun ViewGroup.applyRecursively(weights: Map<Int, Typeface>) {
        for (index in 0 until childCount) {
            when (val child = getChildAt(index)) {
                is TextView -> child.applyTo(weights)
                is ViewGroup -> child.applyRecursively(weights)
            }
        }
    }

    private fun TextView.applyTo(weights: Map<Int, Typeface>) {
        val desired = desiredWeight()
        // Example: desired 600 with keys 500 and 700 scores 201 against 200, so 700 wins.
        val selected = weights.entries.minByOrNull {
            // 가장 가까운 굵기를 고르고, 거리가 같으면 더 무거운 쪽을 우선한다.
            abs(it.key - desired) * 2 + if (it.key < desired) 1 else 0
        } ?: return

        typeface = selected.value
        // 원하는 굵기가 600 이상인데 선택된 폰트가 600 미만이면 fake bold로 굵기 차이를 보완한다.
        paint.isFakeBoldText = desired >= 600 && selected.key < 600
    }

    /**
     * On API 28 and up, a positive Typeface.weight is used; otherwise a bold face maps to 700 and
     * anything else, including a null face, to 400.
     */
    private fun TextView.desiredWeight(): Int {
        val face = typeface
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && face != null && face.weight > 0) {
            return face.weight
        }
        return if (face?.isBold == true) 700 else 400
    }
}
