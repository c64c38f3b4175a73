package cn.tallavo.toutiaolib.feedsads;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Picks items at random in proportion to their weights; an item of weight 0 or less is never
 * picked.
 */
public class WeightedPicker<T extends WeightedPicker.Weighted> {

    public interface Weighted {
        int getWeight();
    }

    private final List<T> items;
    private final Random random = new Random();

    public WeightedPicker(List<T> items) {
        this.items = items;
    }

    /** An item other than last when there is another to pick, else last itself; null with none. */
    public T pick(T last) {
        List<T> candidates = new ArrayList<>();
        int total = 0;
        for (T item : items) {
            if (item.getWeight() > 0 && !item.equals(last)) {
                candidates.add(item);
                total += item.getWeight();
            }
        }
        if (candidates.isEmpty()) {
            return last != null && items.contains(last) ? last : null;
        }
        int r = random.nextInt(total);
        for (T item : candidates) {
            r -= item.getWeight();
            if (r < 0) {
                return item;
            }
        }
        return null;
    }
}
