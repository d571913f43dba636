package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A molecule with R-groups: its own atoms are the root structure, and each R-group number keeps
 * its members.
 */
public class RgMolecule extends Molecule {
    /**
     * A TreeMap keeps the R-group numbers ascending, so getRgroupMembers() lists members in
     * R-group order.
     */
    private final Map<Integer, List<Molecule>> rgroups = new TreeMap<Integer, List<Molecule>>();

    public void addRgroup(int rgroup, Molecule member) {
        rgroups.computeIfAbsent(rgroup, k -> new ArrayList<Molecule>()).add(member);
    }

    /** The members of one R-group. */
    public List<Molecule> getRgroupMembers(int rgroup) {
        // An absent R-group gets a new list that is not stored, so adding to it changes nothing
        // here.
        return rgroups.getOrDefault(rgroup, new ArrayList<Molecule>());
    }

    /** The members of all R-groups, by R-group number. */
    public List<Molecule> getRgroupMembers() {
        List<Molecule> all = new ArrayList<Molecule>();
        for (List<Molecule> members : rgroups.values())
            all.addAll(members);
        return all;
    }

    /**
     * A plain Molecule, so the copy carries none of the R-groups.
     */
    public Molecule getRoot() {
        Molecule root = new Molecule();
        copyInto(root);
        return root;
    }

    public Molecule cloneMolecule() {
        RgMolecule m = new RgMolecule();
        copyInto(m);
        for (Map.Entry<Integer, List<Molecule>> e : rgroups.entrySet())
            for (Molecule member : e.getValue())
                m.addRgroup(e.getKey(), member.cloneMolecule());
        return m;
    }
}
