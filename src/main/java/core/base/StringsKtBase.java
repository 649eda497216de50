package core.base;

/**
 * Kotlin's multifile facade parts (kotlin.text.StringsKt__*) that NameUtilsKt was merged onto are
 * not reachable from Java; NameUtilsKt uses none of their members.
 */
public abstract class StringsKtBase {
}
