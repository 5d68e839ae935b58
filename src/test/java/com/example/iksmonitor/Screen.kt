/*
 * Works a Compose screen through its semantics tree. It finds the Compose view root under the
 * window's decor view, flattens the unmerged semantics tree in pre-order, and reads each node's
 * plain and editable text. tap and type run the node's own semantics action and then idle the main
 * looper. Every read idles first, so the screen shows all pending recompositions.
 */
package com.example.iksmonitor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/** Reads and works the Compose screen through its semantics tree, as a user would. */
internal class Screen(private val activity: Activity) {
    /**
     * Depth-first search down from the decor view for the first view that is a Compose test root.
     */
    private fun root(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        // The unmerged tree keeps a button's label in its own child node, which is why tap
        // searches the whole subtree.
        return flatten(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun tap(label: String) {
        // Takes the first clickable node in pre-order whose subtree holds the label. An outer
        // clickable container that also holds the label would match before the button inside it.
        val button = nodes().first { node ->
            SemanticsActions.OnClick in node.config && flatten(node).any { label in it.texts() }
        }
        button.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(text: String) {
        // Always the first editable node, so on a screen with more than one field, the text goes
        // into the first.
        val field = nodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
