/*
 * Tracks one row-reorder session: begin snapshots a deduplicated order and selects a row, move
 * shifts it only while a row is selected, confirm keeps the working order and cancel restores the
 * snapshot, both clearing the selection.
 */
package info.syvolix.home;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class RowEditPolicy {
    private List<String> original=new ArrayList<>(), working=new ArrayList<>();
    private String selected = "";

    public void begin(String row, List<String> clean) {
        // Duplicates keep their first position, so a, b, a, c becomes a, b, c; a row absent from
        // the list leaves nothing selected.
        original = new ArrayList<>(new LinkedHashSet<>(clean));
        working = new ArrayList<>(original);
        selected = working.contains(row) ? row : "";
    }
    public boolean active() { return !selected.isEmpty(); }
    public String selected() { return selected; }
    public void move(int step) { if (active()) working = OrderPolicy.move(working, selected, step); }
    public List<String> order() { return new ArrayList<>(working); }
    public List<String> confirm() { selected = ""; return order(); }
    public List<String> cancel() { selected = ""; working = new ArrayList<>(original); return order(); }
    public void reconcile(List<String> current) {
        working = OrderPolicy.reconcile(working, current);
        // Rows in current that OrderPolicy.reconcile did not place are appended at the end, and
        // the selection is dropped if its row is gone.
        for (String row : current) if (!working.contains(row)) working.add(row);
        if (!current.contains(selected)) selected = "";
    }
}
