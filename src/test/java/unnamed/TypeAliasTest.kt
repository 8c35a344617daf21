/*
 * Tests alias expansion on a small type model. ListOf<E> stands for List<E>, and expand runs an
 * alias with no parent expansion, each parameter mapped to its argument, at depth 0 unless a test
 * sets it. render prints a type as Name<args>? with stars and variance shown, so results compare
 * as strings. The cases are a nested generic alias with annotations and abbreviations, a
 * self-recursive alias, projection kinds and the depth limit.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import unnamed.VarianceKind.INVARIANT
import unnamed.VarianceKind.OUT

class TypeAliasTest {
    private val none = AttrRegistry.create(emptyList())
    private val string = NamedDescriptor(Name("String"))
    private val list = NamedDescriptor(Name("List"), listOf("E" to INVARIANT))
    private val map = NamedDescriptor(Name("Map"), listOf("K" to INVARIANT, "V" to INVARIANT))
    /**
     * The body names ListOf's own parameter E, which expansion replaces with the use-site
     * argument.
     */
    private val listAlias = AliasDescriptor(Name("ListOf"), listOf("E" to INVARIANT)) { type(list, inv(type(it.param(0)))) }

    private fun NamedDescriptor.param(index: Int) = typeConstructor.parameters()[index]

    private fun annotated(vararg names: String) =
        AttrRegistry.create(listOf(AnnotationsAttr(AnnotationSet(names.map { AnnotationEntry(it) }))))

    private fun type(descriptor: NamedDescriptor, vararg arguments: ProjectionRef, nullable: Boolean = false, attributes: TypeAttrs = none) =
        TypeFactory.simpleTypeOf(MemberScopes.EMPTY, attributes, descriptor.typeConstructor, arguments.toList(), nullable)

    private fun inv(type: SimpleTypeRef) = ProjectionImpl(type, INVARIANT)

    private fun expand(alias: AliasDescriptor, vararg arguments: ProjectionRef, nullable: Boolean = false, attributes: TypeAttrs = none, depth: Int = 0) =
        PetClosenessCollector().expandTypeWithAnnotations(
            AliasExpansion(null, alias, arguments.toList(), alias.typeConstructor.parameters().zip(arguments).toMap()),
            attributes, nullable, depth, true
        )

    private fun render(type: SimpleTypeRef): String {
        val arguments = type.argumentList().joinToString(", ") {
            when {
                it.isStar() -> "*"
                // Invariant arguments print bare; others print their kind first, as in "out
                // String".
                it.projectionKind() == INVARIANT -> render(it.type())
                else -> it.projectionKind().name.lowercase() + " " + render(it.type())
            }
        }
        return type.constructorRef().classifier().name.text + (if (arguments.isEmpty()) "" else "<$arguments>") + (if (type.isNullable()) "?" else "")
    }

    @Test
    fun expandsANestedGenericAliasAtItsUseSite() {
        val grouped = AliasDescriptor(Name("Grouped"), listOf("K" to INVARIANT)) {
            type(map, inv(type(it.param(0))), inv(type(listAlias, inv(type(it.param(0))))), attributes = annotated("Body"))
        }
        val result = expand(grouped, inv(type(string)), nullable = true, attributes = annotated("Use"))
        // K is replaced everywhere, the inner ListOf expands too, and the trailing ? comes from
        // the use site.
        assertEquals("Map<String, List<String>>?", render(result))
        // Use-site annotations come first, then those on the alias body.
        assertEquals(listOf("Use", "Body"), result.annotations.map { it.qualifiedName() })
        // The expansion records the alias use as its abbreviation, and so does the nested ListOf
        // expansion.
        assertEquals("Grouped<String>?", render(result.abbreviation!!))
        assertEquals("ListOf<String>", render(result.argumentList()[1].type().abbreviation!!))
    }

    @Test
    fun recursiveAliasBecomesAnErrorType() {
        val self = AliasDescriptor(Name("Self"), emptyList()) { type(it, nullable = true) }
        // Self's body names Self, so the expansion yields an error type.
        assertEquals("Recursive type alias: Self", expand(self).errorMessage)
    }

    @Test
    fun projectionsKeepTheirKind() {
        // A star argument stays a star after substitution.
        assertEquals("List<*>", render(expand(listAlias, TypeTools.starProjection(listAlias.param(0)))))
        val items = AliasDescriptor(Name("Items"), listOf("T" to INVARIANT)) { type(list, ProjectionImpl(type(it.param(0)), OUT)) }
        // The out projection written in the body keeps its kind when T is replaced.
        assertEquals("List<out String>", render(expand(items, inv(type(string)))))
    }

    @Test
    fun tooDeepNestingThrows() {
        // Starting at depth 101 already fails, with an AssertionError naming the alias.
        val error = assertThrows(AssertionError::class.java) { expand(listAlias, inv(type(string)), depth = 101) }
        assertEquals("Too deep recursion while expanding type alias ListOf", error.message)
    }
}
