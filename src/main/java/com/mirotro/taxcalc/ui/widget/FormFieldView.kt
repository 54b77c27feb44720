/*
 * A labelled form field: an amount typed into an EditText, or one of a list of SelectOptions picked
 * from a Spinner. value() reads the current number, and setOnValueChanged is told of every change.
 */
package com.mirotro.taxcalc.ui.widget

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.StringRes
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.SelectOption

/**
 * Builds a row whose label and input sit side by side. A spinner is used only for
 * FieldType.SELECT, and an EditText for every other type.
 */
class FormFieldView(
    context: Context,
    @StringRes labelRes: Int,
    private val type: FieldType,
    default: Double,
    private val options: List<SelectOption> = emptyList()
) : LinearLayout(context) {

    /**
     * Stays null until setOnValueChanged is called, so edits made before then notify nobody.
     */
    private var listener: (() -> Unit)? = null
    /**
     * Exactly one of input and spinner is non-null, chosen once in init by type.
     */
    private val input: EditText?
    private val spinner: Spinner?

    init {
        orientation = HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        // A six-density-independent-pixel gap converted to pixels for this screen, used above and
        // below the row.
        val pad = (6 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        addView(TextView(context).apply {
            setText(labelRes)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            // The label and field both have zero width and share the row by weight in the ratio 1
            // to 1.2.
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        val fieldParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f)
        if (type == FieldType.SELECT) {
            input = null
            spinner = Spinner(context, Spinner.MODE_DROPDOWN).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, options.map { it.label })
                // The default is matched by exact Double equality. With options 1.0, 2.0 and 3.0
                // and a default of 2.0, index 1 is chosen. When nothing matches, indexOfFirst
                // gives −1, which is raised to 0, the first option.
                setSelection(options.indexOfFirst { it.value == default }.coerceAtLeast(0))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        listener?.invoke()
                    }

                    // Clearing the selection changes nothing, so the listener is not called.
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
                layoutParams = fieldParams
            }
            addView(spinner)
        } else {
            spinner = null
            input = EditText(context).apply {
                // Digits and a decimal point are allowed, but there is no sign flag for negative
                // input.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                setBackgroundResource(R.drawable.bg_input_field)
                setPadding(pad * 2, pad, pad * 2, pad)
                // Whole values are shown without a trailing ".0": 3000.0 shows as "3000", and 12.5
                // stays "12.5".
                setText(if (default % 1.0 == 0.0) default.toLong().toString() else default.toString())
                // The watcher is handed the new text, but the listener ignores it and value()
                // reads the field again.
                addTextChangedListener(SimpleTextWatcher { listener?.invoke() })
                layoutParams = fieldParams
            }
            addView(input)
        }
    }

    /**
     * value() returns 0.0 when the spinner position matches no option, and 0.0 when the text is
     * empty or not a number.
     */
    fun value(): Double = if (spinner != null) {
        options.getOrNull(spinner.selectedItemPosition)?.value ?: 0.0
    } else {
        input?.text?.toString()?.toDoubleOrNull() ?: 0.0
    }

    /**
     * There is a single listener slot, so a second call replaces the first.
     */
    fun setOnValueChanged(onChanged: () -> Unit) {
        listener = onChanged
    }
}

/** Creates a FormFieldView and adds it to this layout. */
fun LinearLayout.addFormField(
    @StringRes labelRes: Int,
    type: FieldType,
    default: Double,
    selectOptions: List<SelectOption> = emptyList()
): FormFieldView = FormFieldView(context, labelRes, type, default, selectOptions).also { field ->
    field.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // The field is made full width before being added as the layout's last child.
    addView(field)
}
