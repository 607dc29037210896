// Stand-in for kotlin.collections.EmptyList under a second name: INSTANCE is Kotlin's empty list.
package collections;

import java.util.List;

public final class EmptyContext {
    public static final List<Object> INSTANCE = kotlin.collections.CollectionsKt.emptyList();
}
