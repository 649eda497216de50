package core.base;

/**
 * Stands for Kotlin's multifile facade parts (kotlin.text.StringsKt__*), which are
 * not reachable from Java; NameUtilsKt uses none of their members.
 */
public abstract class StringsKtBase {
}
