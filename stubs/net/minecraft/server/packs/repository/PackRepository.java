// Stand-in for Minecraft's PackRepository: the packs its sources offer, and which of them are selected (in order).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    /** reload: asks the sources again; the selection keeps the packs that are still there. */
    public void m_10506_() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) source.m_7686_(pack -> found.put(pack.m_10446_(), pack));
        available = found;
        m_10509_(selected.stream().map(Pack::m_10446_).toList());
    }

    /** getAvailableIds */
    public Collection<String> m_10514_() {
        return List.copyOf(available.keySet());
    }

    /** setSelected: unknown ids are skipped. */
    public void m_10509_(Collection<String> ids) {
        // Required packs are not added back here, while Minecraft's repository always puts its
        // required packs into the selection.
        List<Pack> chosen = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !chosen.contains(pack)) chosen.add(pack);
        }
        selected = List.copyOf(chosen);
    }

    /** getSelectedPacks */
    public Collection<Pack> m_10524_() {
        return selected;
    }

    /** openAllSelected */
    public List<PackResources> m_10525_() {
        return selected.stream().map(Pack::m_10445_).toList();
    }
}
