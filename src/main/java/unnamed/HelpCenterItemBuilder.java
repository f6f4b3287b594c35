/*
 * Flattens a help response into one ordered list of help items for display. groupSectionsByParent
 * maps category ids to their sections; buildCategoryItems then walks the response's categories and
 * emits each category followed by its sections, while buildSectionItems emits the sections alone.
 * Both use a caller-supplied map from section id to article items. Each section is emitted as
 * itself, then its articles, then a "see all" item when more articles exist. Building also changes
 * the model objects, setting a category's sections and a section's children.
 */
package unnamed;

import com.zendesk.sdk.model.helpcenter.help.CategoryItem;
import com.zendesk.sdk.model.helpcenter.help.HelpItem;
import com.zendesk.sdk.model.helpcenter.help.HelpResponse;
import com.zendesk.sdk.model.helpcenter.help.SectionItem;
import com.zendesk.sdk.model.helpcenter.help.SeeAllArticlesItem;
import com.zendesk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HelpCenterItemBuilder {
    HelpResponse response;

    public HelpCenterItemBuilder(HelpResponse helpResponse) {
        response = helpResponse;
    }

    /**
     * Pre-pend the given section to the given article list and append a "See all articles" item
     * when the section has more articles than the list holds.
     *
     * @param section  the header section
     * @param articles the list of articles
     * @return the list of {@link HelpItem} consisting of the header section, articles, and "See all articles" item.
     */
    private static List<HelpItem> wrapSectionWithArticles(SectionItem section, List<HelpItem> articles) {

        final List<HelpItem> items = CollectionUtils.copyOf(articles);

        // For example, a section reporting 10 articles with 3 given yields the section, the three
        // articles and a see-all item; with no articles given, no see-all item is added even if
        // the count is positive.
        final boolean additionalArticlesAvailable = section.getTotalArticlesCount() > items.size() && items.size() > 0;
        if (additionalArticlesAvailable) {
            items.add(new SeeAllArticlesItem(section));
        }

        // The section's children are the articles plus any see-all item but not the section
        // itself, which is only put at the front of the returned list.
        section.addChildren(items);

        final List<HelpItem> sectionWithArticles = CollectionUtils.copyOf(items);
        sectionWithArticles.add(0, section);
        return sectionWithArticles;
    }

    /**
     * Creates a map of category Ids pointing to child {@link SectionItem}
     *
     * @param helpResponse the {@link HelpResponse}
     * @return the map
     */
    static Map<Long, List<SectionItem>> groupSectionsByParent(HelpResponse helpResponse) {
        final Map<Long, List<SectionItem>> sectionsByParentId;

        // With no categories or no sections, the result is an empty map that must not be written
        // to.
        if (CollectionUtils.isEmpty(helpResponse.getCategories()) || CollectionUtils.isEmpty(helpResponse.getSections())) {
            sectionsByParentId = Collections.emptyMap();
        } else {
            sectionsByParentId = new HashMap<>(helpResponse.getCategories().size());

            for (SectionItem sectionItem : helpResponse.getSections()) {
                final List<SectionItem> sectionItems;
                final Long parentId = sectionItem.getParentId();

                // The first section for a parent id creates and stores that id's list, and later
                // ones append to it, so sections keep their response order within each parent.
                if (sectionsByParentId.containsKey(parentId)) {
                    sectionItems = sectionsByParentId.get(parentId);
                } else {
                    sectionItems = new ArrayList<>();
                }

                if (!sectionsByParentId.containsKey(parentId)) {
                    sectionsByParentId.put(parentId, sectionItems);
                }

                sectionItems.add(sectionItem);
            }
        }

        return sectionsByParentId;
    }

    final List<HelpItem> buildSectionItems(Map<Long, List<HelpItem>> articlesBySectionId) {
        final List<SectionItem> sectionItems = CollectionUtils.ensureEmpty(response.getSections());
        final List<HelpItem> tempHelpItems = new ArrayList<>(articlesBySectionId.size() + sectionItems.size());

        for (SectionItem sectionItem : sectionItems) {
            List<HelpItem> articleItems = articlesBySectionId.get(sectionItem.getId());
            tempHelpItems.addAll(wrapSectionWithArticles(sectionItem, articleItems));
        }
        return tempHelpItems;
    }

    final List<HelpItem> buildCategoryItems(
            final Map<Long, List<SectionItem>> sectionsByParentId,
            final Map<Long, List<HelpItem>> articlesbySectionId) {

        final List<CategoryItem> categoryItems = CollectionUtils.ensureEmpty(response.getCategories());
        List<HelpItem> tempHelpItems = new ArrayList<>(articlesbySectionId.size() + sectionsByParentId.size() + categoryItems.size());

        for (CategoryItem categoryItem : categoryItems) {

            List<SectionItem> sectionsWithCorrectParent = CollectionUtils.ensureEmpty(sectionsByParentId.get(categoryItem.getId()));
            // The category's own section list is set before the category is added, so the category
            // item carries the same sections that follow it in the flat list.
            categoryItem.setSections(sectionsWithCorrectParent);

            tempHelpItems.add(categoryItem);

            for (SectionItem sectionItem : sectionsWithCorrectParent) {
                List<HelpItem> articleItems = articlesbySectionId.get(sectionItem.getId());
                tempHelpItems.addAll(wrapSectionWithArticles(sectionItem, articleItems));
            }
        }
        return tempHelpItems;

    }
}
