package com.jalnevik.coincola.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Emits the field's text after every edit. The watcher is removed when collection stops.
 */
fun EditText.doAfterTextChangeFlow(): Flow<Editable?> = callbackFlow {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            trySend(s)
        }
    }
    addTextChangedListener(watcher)
    awaitClose { removeTextChangedListener(watcher) }
}

/**
 * Calls onChange with the text after each edit, for as long as the scope lives. A debounce of 0
 * passes every edit; errors are only printed.
 */
@OptIn(FlowPreview::class)
fun EditText.textChangeWithAfter(
    scope: LifecycleCoroutineScope,
    debounceMs: Long = 0L,
    onChange: (String) -> Unit
) {
    val change = TextChangeWithAfter1(onChange)
    val error = TextChangeWithAfterError2()
    doAfterTextChangeFlow()
        .debounce(debounceMs)
        .onEach { change.notifyEditable(it) }
        .catch { error(this, it) }
        .launchIn(scope)
}

/**
 * The same, tied to the owner's lifecycle scope.
 */
@OptIn(FlowPreview::class)
fun EditText.textChangeWithAfter(
    owner: LifecycleOwner,
    debounceMs: Long = 0L,
    onChange: (String) -> Unit
) {
    val change = TextChangeWithAfter1(onChange)
    val error = TextChangeWithAfterError4()
    doAfterTextChangeFlow()
        .debounce(debounceMs)
        .onEach { change.notifyEditable(it) }
        .catch { error(this, it) }
        .launchIn(owner.lifecycleScope)
}
