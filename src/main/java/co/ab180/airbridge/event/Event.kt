package co.ab180.airbridge.event

/** An event the app tracks: a category with an optional action, label, value and attributes. */
class Event @JvmOverloads constructor(
    val category: String,
    val action: String? = null,
    val label: String? = null,
    val value: Number? = null,
    val semanticAttributes: Map<String, Any>? = null,
    val customAttributes: Map<String, Any>? = null
) {
    @JvmOverloads
    constructor(
        standardEventCategory: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Number? = null,
        semanticAttributes: Map<String, Any>? = null,
        customAttributes: Map<String, Any>? = null
    ) : this(standardEventCategory.category, action, label, value, semanticAttributes, customAttributes)
}
