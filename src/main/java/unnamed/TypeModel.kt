/*
 * Models types for expanding type aliases. Descriptors carry type parameters with variance, and
 * simple types carry a constructor, argument projections (star among them), nullability, attribute
 * slots, an optional abbreviation and an optional error message. AliasExpansion links nested alias
 * uses through parent so recursion can be found, and maps each alias parameter to its argument.
 * Attributes sit in slots numbered by AttrRegistry, and annotations are read back from their slot.
 * The helper objects build, copy, search, check and mark types, and every change goes through the
 * data class's copy.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

enum class VarianceKind { INVARIANT, IN, OUT }

class Name(val text: String) {
    override fun toString() = text
}

/** A named classifier; [parameters] names its type parameters, in order, with their variance. */
open class NamedDescriptor(val name: Name, parameters: List<Pair<String, VarianceKind>> = emptyList()) {
    /**
     * Each parameter's declaration is this descriptor, which is how IS_ALIAS_PARAMETER tells an
     * alias's parameters from a class's.
     */
    val typeConstructor = TypeConstructorRef(this, parameters.map { TypeParameterRef(Name(it.first), it.second, this) })
}

/**
 * Being a NamedDescriptor without parameters, its own typeConstructor stands for a type that names
 * the parameter.
 */
class TypeParameterRef(name: Name, private val variance: VarianceKind, val declaration: NamedDescriptor) : NamedDescriptor(name) {
    fun variance() = variance

    /** The declaration itself: the model makes no substituted copies. */
    fun original() = this
}

/** A type alias; its body is given lazily, as it may name the alias itself. */
class AliasDescriptor(
    name: Name,
    parameters: List<Pair<String, VarianceKind>>,
    body: (AliasDescriptor) -> SimpleTypeRef
) : NamedDescriptor(name, parameters) {
    /**
     * lazy defers body until the first underlyingType call, when the alias object exists and can
     * be passed in, so a body naming the alias itself is merely built, not expanded.
     */
    private val underlying by lazy { body(this) }

    fun underlyingType() = underlying
}

class TypeConstructorRef(private val classifier: NamedDescriptor, private val parameters: List<TypeParameterRef>) {
    fun classifier() = classifier

    fun parameters() = parameters
}

/**
 * Equality compares all six fields; the constructor, whose class defines no equals, compares by
 * identity. The visited set in containsMatching relies on this.
 */
data class SimpleTypeRef(
    private val typeConstructor: TypeConstructorRef,
    private val arguments: List<ProjectionRef>,
    private val nullable: Boolean,
    private val attributes: TypeAttrs,
    val abbreviation: SimpleTypeRef? = null,
    val errorMessage: String? = null
) {
    /**
     * Recomputed on each read from the annotations slot; an empty slot gives an empty set.
     */
    val annotations: AnnotationSet
        get() = AnnotationAttrs.annotationsOf(attributes)

    fun constructorRef() = typeConstructor

    fun argumentList() = arguments

    fun isNullable() = nullable

    fun attributes() = attributes

    /**
     * Returns this: the model has no wrapper types to strip.
     */
    fun unwrapped() = this
}

interface ProjectionRef {
    fun isStar(): Boolean
    fun type(): SimpleTypeRef
    fun projectionKind(): VarianceKind
}

class ProjectionImpl(private val type: SimpleTypeRef, private val variance: VarianceKind) : ProjectionRef {
    override fun isStar() = false

    override fun type() = type

    override fun projectionKind() = variance
}

/** `*`: out of the widest type the parameter admits, which the model, having no bounds, gives as the nullable parameter. */
private class StarProjection(private val parameter: TypeParameterRef) : ProjectionRef {
    override fun isStar() = true

    /**
     * Built fresh on each call, nullable, with no arguments and empty attributes: for parameter E
     * it is E?.
     */
    override fun type() = SimpleTypeRef(parameter.typeConstructor, emptyList(), true, AttrRegistry.create(emptyList()))

    override fun projectionKind() = VarianceKind.OUT
}

/** A use of [descriptor] with [arguments]; [mapping] takes each of its parameters to its argument. */
class AliasExpansion(
    val parent: AliasExpansion?,
    val descriptor: AliasDescriptor,
    val arguments: List<ProjectionRef>,
    val mapping: Map<TypeParameterRef, ProjectionRef>
) {
    /**
     * Walks up the parent links: true if this expansion or any enclosing one is of alias, compared
     * by identity.
     */
    fun isRecursion(alias: AliasDescriptor): Boolean = descriptor == alias || parent?.isRecursion(alias) == true
}

class AnnotationEntry(private val qualifiedName: String) {
    fun qualifiedName() = qualifiedName
}

open class AnnotationSet(private val entries: List<AnnotationEntry>) : Iterable<AnnotationEntry> {
    override fun iterator() = entries.iterator()

    fun isEmpty() = entries.isEmpty()
}

/**
 * Flattens the sets in array order, so the first set's entries come first; duplicates are kept.
 */
class CombinedAnnotations(sets: Array<AnnotationSet>) : AnnotationSet(sets.flatMap { it.toList() })

class AnnotationsAttr(val annotations: AnnotationSet)

/** A type's attributes, one slot for each kind that [AttrRegistry] numbers. */
class TypeAttrs(val slots: List<Any?>) {
    // Also true when there are no slots at all.
    fun isEmpty() = slots.all { it == null }

    companion object {
        val REGISTRY = AttrRegistry
    }
}

object AttrRegistry {
    /**
     * Maps each attribute class to its slot index; only AnnotationsAttr is registered, at 0.
     */
    val ids = ConcurrentHashMap<Class<*>, Int>(mapOf(AnnotationsAttr::class.java to 0))

    fun create(attrs: List<Any>): TypeAttrs {
        val slots = arrayOfNulls<Any>(ids.size)
        // An attribute whose class is not in ids throws NoSuchElementException; of two attributes
        // of one class, the last wins.
        for (attr in attrs) slots[ids.getValue(attr.javaClass)] = attr
        return TypeAttrs(slots.toList())
    }
}

object AnnotationAttrs {
    private val NONE = AnnotationSet(emptyList())

    /**
     * The cast is to a nullable type, so an empty slot falls through to NONE.
     */
    fun annotationsOf(attrs: TypeAttrs): AnnotationSet =
        (attrs.slots[AttrRegistry.ids.getValue(AnnotationsAttr::class.java)] as AnnotationsAttr?)?.annotations ?: NONE
}

object TypeOps {
    fun asSimple(type: SimpleTypeRef) = type

    /**
     * The defaults keep the current parts, so a caller can replace just the attributes or just the
     * arguments.
     */
    fun replaceParts(
        type: SimpleTypeRef,
        newAttributes: TypeAttrs = type.attributes(),
        newArguments: List<ProjectionRef> = type.argumentList()
    ) = type.copy(attributes = newAttributes, arguments = newArguments)
}

object TypeTools {
    fun starProjection(parameter: TypeParameterRef): ProjectionRef = StarProjection(parameter)

    fun withNullability(type: SimpleTypeRef, nullable: Boolean) = type.copy(nullable = nullable)

    fun makeNullableIfNeeded(type: SimpleTypeRef, nullable: Boolean) = if (nullable) withNullability(type, true) else type

    /** True when [type] or any non-star argument, at any depth, matches. */
    fun containsMatching(type: SimpleTypeRef, predicate: (SimpleTypeRef) -> Boolean, visited: MutableSet<SimpleTypeRef>?): Boolean {
        // A null visited starts one fresh set, which is passed down and shared by the whole walk.
        val seen = visited ?: HashSet()
        // A type already seen answers false, which stops cycles and keeps repeated subtrees from
        // being walked twice.
        if (!seen.add(type)) return false
        // The type itself is tested first. Star projections are skipped, so the nullable parameter
        // type a star reports is never tested.
        return predicate(type) || type.argumentList().any { !it.isStar() && containsMatching(it.type(), predicate, seen) }
    }
}

object TypePredicates {
    /**
     * True for a use of any alias or of any type parameter.
     */
    val NEEDS_EXPANSION: (SimpleTypeRef) -> Boolean = {
        val classifier = it.constructorRef().classifier()
        classifier is AliasDescriptor || classifier is TypeParameterRef
    }
    /**
     * True only for a parameter declared by an alias, e.g. E of ListOf but not E of List.
     */
    val IS_ALIAS_PARAMETER: (SimpleTypeRef) -> Boolean = {
        (it.constructorRef().classifier() as? TypeParameterRef)?.declaration is AliasDescriptor
    }
}

enum class ErrorKind(val format: String) {
    RECURSIVE_TYPE_ALIAS("Recursive type alias: %s")
}

object ErrorTypeFactory {
    fun create(kind: ErrorKind, args: Array<String>): SimpleTypeRef {
        // Fills %s from args in order: RECURSIVE_TYPE_ALIAS with "Self" gives "Recursive type
        // alias: Self".
        val message = kind.format.format(*args)
        // A fresh descriptor named after the message, no arguments, not nullable, with
        // errorMessage set, which is what isError checks.
        return SimpleTypeRef(NamedDescriptor(Name(message)).typeConstructor, emptyList(), false, AttrRegistry.create(emptyList()), errorMessage = message)
    }
}

object ErrorTypes {
    fun isError(type: SimpleTypeRef) = type.errorMessage != null
}

object Abbreviations {
    /** [type] recording [abbreviation]; an error type stays as it is. */
    fun withAbbreviation(type: SimpleTypeRef, abbreviation: SimpleTypeRef) =
        if (ErrorTypes.isError(type)) type else type.copy(abbreviation = abbreviation)
}

enum class MemberScopes { EMPTY }

object TypeFactory {
    fun simpleTypeOf(
        scope: MemberScopes,
        attributes: TypeAttrs,
        constructor: TypeConstructorRef,
        arguments: List<ProjectionRef>,
        nullable: Boolean
    ) = SimpleTypeRef(constructor, arguments, nullable, attributes)
}

object TypeValidation {
    fun verify(type: SimpleTypeRef) {
        val expected = type.constructorRef().parameters().size
        // Throws IllegalStateException when the argument count differs from the parameter count,
        // e.g. "Map takes 2 arguments, not 1".
        check(type.argumentList().size == expected) {
            "${type.constructorRef().classifier().name} takes $expected arguments, not ${type.argumentList().size}"
        }
    }
}
