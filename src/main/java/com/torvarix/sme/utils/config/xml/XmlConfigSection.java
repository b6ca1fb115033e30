package com.torvarix.sme.utils.config.xml;

import com.torvarix.sme.utils.MultiHash;

import java.util.Collection;
import java.util.Iterator;

/**
 * Subsections and parameters are stored by name. getSection and getParam return one entry, while
 * getSections and getParams return every entry under a name.
 */
public class XmlConfigSection {

  private final MultiHash sections = new MultiHash();
  private final MultiHash params = new MultiHash();

  private String name;

  public XmlConfigSection() {
  }

  public XmlConfigSection(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Adds specified section and its subsections and parameters
   * @param section section
   */
  public void addSection(XmlConfigSection section) {
    // The key is the section name at insert time. Calling setName afterwards leaves the entry
    // under its old name, so lookups by the new name miss it.
    sections.put(section.getName(), section);
  }

  /**
   * Creates new section with specified name and adds it to subsections of this section
   * @param name name
   * @return new section
   */
  public XmlConfigSection addSection(String name) {
    XmlConfigSection section = new XmlConfigSection(name);
    // This always adds a new subsection, even if one with this name already exists.
    sections.put(name, section);
    return section;
  }

  /**
   * Gets first subsection with specified name
   * @param name name
   * @return subsection or null if name is null or subsection with specified name not found
   */
  public XmlConfigSection getSection(String name) {
    if (name == null) return null;
    return (XmlConfigSection) sections.get(name);
  }

  /**
   * Gets all subsections with specified name
   * @param name name
   * @return subsections or null if name is null
   */
  public Collection getSections(String name) {
    if (name == null) return null;
    return sections.getAll(name);
  }

  /**
   * Removes first subsection with specified name from this section
   * @param name name
   * @return removed subsection or null if name is null or subsection with specified name not found
   */
  public XmlConfigSection removeSection(String name) {
    if (name == null) return null;
    return (XmlConfigSection) sections.remove(name);
  }

  /**
   * Removes specified section from list of subsections
   * @param section section
   * @return true if section was found and was removed
   */
  public boolean removeSection(XmlConfigSection section) {
    // The lookup uses the section's current name, so a section renamed after adding is not found.
    // A null section throws NullPointerException.
    Collection c = sections.getAll(section.getName());
    return c == null ? false : c.remove(section);
  }

  /**
   * Removes all subsection and parameters
   */
  public void clear() {
    clearSections();
    clearParams();
  }


  /**
   * Removes all parameters
   */
  public void clearParams() {
    params.clear();
  }

  /**
   * Removes all subsections
   */
  public void clearSections() {
    sections.clear();
  }
  
  /**
   * Gets collection iterator of subsections
   * @return iterator
   */
  public Iterator sections() {
    // The writer emits subsections in this iteration order.
    return sections.values().iterator();
  }

  /**
   * @return count of subsections
   */
  public int getSectionsCount() {
    // Counts through values(), so it equals the number of items sections() yields.
    return sections.values().size();
  }

  /**
   * Adds param to section
   * @param param added param
   */
  public void addParam(XmlConfigParam param){
    // A null param is ignored rather than rejected.
    if (param!=null) params.put(param.getName(), param);
  }

  /**
   * Creates new parameter and adds it to section
   * @param name param name
   * @return created parameter
   */
  public XmlConfigParam addParam(String name){
    // This always adds a new parameter. Use getOrCreateParam to reuse an existing one.
    XmlConfigParam param = new XmlConfigParam(name);
    params.put(name, param);
    return param;
  }

  /**
   * Gets the first parameter with specified name
   * @param name name
   * @return param or null if name is null or param not found
   */
  public XmlConfigParam getParam(String name){
    if (name==null) return null;
    return (XmlConfigParam) params.get(name);
  }

  /**
   * Gets all parameters with specified name
   * @param name name
   * @return list of params
   */
  public Collection getParams(String name){
    if (name==null) return null;
    return params.getAll(name);
  }

  /**
   * Gets parameter with specified name or creates it
   * @param name name
   * @return parameter
   */
  public XmlConfigParam getOrCreateParam(String name){
    // A null name is not rejected: getParam returns null, so a new param named null is created and
    // passed to put.
    XmlConfigParam param = getParam(name);
    if (param==null){
      param = new XmlConfigParam(name);
      params.put(name, param);
    }
    return param;
  }

  /**
   * Removes first parameter with specified name
   * @param name name
   * @return removed parameter or null if parameter not found or name is null
   */
  public XmlConfigParam removeParam(String name){
    if (name==null) return null;
    return (XmlConfigParam) params.remove(name);
  }

  /**
   * Removes specified parameter
   * @param param parameter
   * @return true if parameter was found and was removed
   */
  public boolean removeParam(XmlConfigParam param){
    // Unlike removeSection(XmlConfigSection), a null argument gives false instead of throwing.
    if (param==null) return false;
    Collection c = params.getAll(param.getName());
    return c == null ? false : c.remove(param);
  }

  /**
   * @return count of parameters
   */
  public int getParamsCount() {
    return params.values().size();
  }

  /**
   * Gets collection iterator of parameters
   * @return iterator
   */
  public Iterator params() {
    return params.values().iterator();
  }
}
