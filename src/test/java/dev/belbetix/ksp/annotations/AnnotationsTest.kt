/*
 * Compiles small Kotlin sources in memory with a KSP processor attached, then checks what that
 * processor reads from this package's annotations and how the compiler treats them. compile builds
 * a KotlinCompilation from one source file and the test classpath, and registers a
 * RecordingProvider. That provider's processor appends one formatted line per annotated symbol to
 * the provider's seen list. The first test compares that list with the expected order and
 * arguments, then scans the emitted class file for the package path. The second test places
 * annotations on the wrong kind of declaration and expects a compile error.
 */
package dev.belbetix.ksp.annotations

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSDeclaration
import com.tschuchort.compiletesting.JvmCompilationResult
import com.tschuchort.compiletesting.KotlinCompilation
import com.tschuchort.compiletesting.SourceFile
import com.tschuchort.compiletesting.configureKsp
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Fully qualified package, joined with each short name to form the names KSP looks symbols up by.
 */
private const val PACKAGE = "dev.belbetix.ksp.annotations"

/**
 * The processor visits annotations in this order, so the expected list in the first test follows
 * this order rather than the order of the source.
 */
private val ANNOTATIONS = listOf(
    "Page", "Locators", "Id", "Name", "ClassName", "CssSelector", "TagName", "LinkText", "PartialLinkText",
    "XPath", "Names", "ClassNames", "CssSelectors", "TagNames", "LinkTexts", "PartialLinkTexts", "XPaths",
)

/** Records, as a symbol processor would read them, every use of the library's annotations. */
private class RecordingProvider : SymbolProcessorProvider {
    // Filled during compilation and read by the test afterwards; a new provider starts empty, and
    // reusing one across compilations would mix their results.
    val seen = mutableListOf<String>()

    override fun create(environment: SymbolProcessorEnvironment) = object : SymbolProcessor {
        override fun process(resolver: Resolver): List<KSAnnotated> {
            for (name in ANNOTATIONS) {
                for (symbol in resolver.getSymbolsWithAnnotation("$PACKAGE.$name")) {
                    // single throws if the symbol carries no annotation with this short name, or
                    // more than one.
                    val annotation = symbol.annotations.single { it.shortName.asString() == name }
                    // Arguments include parameters left at their default, named from the
                    // annotation's declaration, so @ClassNames("row", false) becomes "locator=row,
                    // cacheLookup=false".
                    val arguments = annotation.arguments.joinToString { "${it.name?.asString()}=${it.value}" }
                    // The cast throws for a symbol that is not a declaration; the classes and
                    // properties used here pass.
                    seen += "@$name ${(symbol as KSDeclaration).simpleName.asString()} ($arguments)"
                }
            }
            // No symbols are deferred to a later round.
            return emptyList()
        }
    }
}

@OptIn(ExperimentalCompilerApi::class)
private fun compile(source: String, provider: SymbolProcessorProvider = RecordingProvider()): JvmCompilationResult =
    KotlinCompilation().apply {
        sources = listOf(SourceFile.kotlin("Source.kt", source))
        // Puts the test's own classpath, which holds the annotation classes, on the classpath of
        // the compiled source.
        inheritClassPath = true
        // Callers keep their own reference to the provider so they can read seen after compile
        // returns.
        configureKsp { symbolProcessorProviders += provider }
    }.compile()

@OptIn(ExperimentalCompilerApi::class)
class AnnotationsTest {
    @Test
    fun `a processor reads every annotation and the compiled classes keep none`() {
        val provider = RecordingProvider()
        val result = compile(
            """
            package shop
            import $PACKAGE.*

            class Element

            @Page("login")
            @Locators
            class LoginPage {
                @Id("user") lateinit var user: Element
                @Name lateinit var name: Element
                @ClassName("btn", cacheLookup = false) lateinit var button: Element
                @CssSelector("#pass") lateinit var password: Element
                @TagName("h1") lateinit var title: Element
                @LinkText("Help") lateinit var help: Element
                @PartialLinkText("Forgot") lateinit var forgot: Element
                @XPath("//form") lateinit var form: Element
                @Names("item") lateinit var items: List<Element>
                @ClassNames("row", false) lateinit var rows: List<Element>
                @CssSelectors lateinit var cells: List<Element>
                @TagNames("li") lateinit var entries: List<Element>
                @LinkTexts("More") lateinit var more: List<Element>
                @PartialLinkTexts("Next") lateinit var next: List<Element>
                @XPaths("//a", cacheLookup = true) lateinit var links: List<Element>
            }
            """.trimIndent(),
            provider,
        )

        // The compiler messages serve as the failure text, so a compile error shows the compiler
        // output.
        assertEquals(KotlinCompilation.ExitCode.OK, result.exitCode, result.messages)
        assertEquals(
            listOf(
                "@Page LoginPage (value=login)",
                "@Locators LoginPage ()",
                "@Id user (locator=user, cacheLookup=true)",
                "@Name name (locator=, cacheLookup=true)",
                "@ClassName button (locator=btn, cacheLookup=false)",
                "@CssSelector password (locator=#pass, cacheLookup=true)",
                "@TagName title (locator=h1, cacheLookup=true)",
                "@LinkText help (locator=Help, cacheLookup=true)",
                "@PartialLinkText forgot (locator=Forgot, cacheLookup=true)",
                "@XPath form (locator=//form, cacheLookup=true)",
                "@Names items (locator=item, cacheLookup=true)",
                "@ClassNames rows (locator=row, cacheLookup=false)",
                "@CssSelectors cells (locator=, cacheLookup=true)",
                "@TagNames entries (locator=li, cacheLookup=true)",
                "@LinkTexts more (locator=More, cacheLookup=true)",
                "@PartialLinkTexts next (locator=Next, cacheLookup=true)",
                "@XPaths links (locator=//a, cacheLookup=true)",
            ),
            provider.seen,
        )

        val page = result.outputDirectory.resolve("shop/LoginPage.class")
        assertTrue(page.isFile)
        // ISO_8859_1 maps each byte to one character, so this finds the slash-separated internal
        // name of the package anywhere in the class file; finding none means no annotation from
        // the package was written into it.
        assertFalse(String(page.readBytes(), Charsets.ISO_8859_1).contains(PACKAGE.replace('.', '/')))
    }

    @Test
    fun `annotations fail to compile on the wrong kind of declaration`() {
        // The first case puts an annotation used on properties above onto a class, and the second
        // puts a class annotation onto a top-level property.
        for (source in listOf("@Id class Wrong", "@Page val wrong = 1")) {
            val result = compile("import $PACKAGE.*\n$source")
            assertEquals(KotlinCompilation.ExitCode.COMPILATION_ERROR, result.exitCode, source)
            // Each case must fail with the compiler's applicability error rather than any other
            // error.
            assertTrue("not applicable" in result.messages, result.messages)
        }
    }
}
