// Stand-in for Google Play Billing, which is not served here: there is no store, so nothing is
// owned and every purchase answers unpaid. Only a test's own call to setPaid changes that.
package billing;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class Billing {
    private static final Set<String> paid = new HashSet<>();

    private Billing() {
    }

    /** For tests only: marks productId as bought (or not). */
    public static void setPaid(String productId, boolean isPaid) {
        if (isPaid) paid.add(productId);
        else paid.remove(productId);
    }

    public static boolean owns(String productId) {
        return paid.contains(productId);
    }

    /** Answers whether the purchase of productId went through. */
    public static void purchase(String productId, Consumer<Boolean> done) {
        done.accept(paid.contains(productId));
    }
}
