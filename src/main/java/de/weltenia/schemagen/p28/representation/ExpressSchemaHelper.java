/*
 * Precomputes lookup tables for one schema of an ExpressSchemaReader, covering select types and
 * entity attributes, so callers later get them by plain map access. The constructor calls init,
 * which walks the schema's types and entities and fills maps for select members and entity
 * attribute groups, plus a link from each retyped attribute to the supertype attribute it changes.
 * Every public getter only reads these maps, so results reflect the reader's schema as it stood at
 * construction.
 */
package de.weltenia.schemagen.p28.representation;

import de.weltenia.schemagen.core.util.EntityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressSchemaHelper {

    /**
     * Every type, entity and supertype lookup in this class goes through this reader, always with
     * schemaName.
     */
    private ExpressSchemaReader esr;
    private String schemaName;

    /**
     * The getters read fields that only init assigns, so init must finish before the constructor
     * returns.
     */
    public ExpressSchemaHelper(ExpressSchemaReader esr,String schemaName){
        this.esr = esr;
        this.schemaName = schemaName;
        this.init();
    }

    /**
     * A type counts as a select when its type string equals "select", ignoring case; types whose
     * type string is null are skipped.
     */
    private void init(){
        selectToDirectEntities = new HashMap<ExpType, List<ExpEntity>>();
        selectToIndirectEntities = new HashMap<ExpType, List<ExpEntity>>();

        for (ExpType exp : this.esr.getTypes(this.schemaName).values()){
            if (exp.getType() != null && exp.getType().equalsIgnoreCase("select")){
                selectToDirectEntities.put(exp,getSelectDirectEntitiesInternal(exp));
                selectToIndirectEntities.put(exp,getSelectIndirectEntitiesInternal(exp));
            }
        }

        selectToTypes = new HashMap<ExpType, List<ExpType>>();

        for (ExpType exp : this.esr.getTypes(this.schemaName).values()){
            if (exp.getType() != null && exp.getType().equalsIgnoreCase("select")){
                selectToTypes.put(exp,getSelectsTypes(exp));
            }
        }

        // Each entity of the schema gets an entry, possibly an empty list, so the inverse getter
        // gives an empty list rather than null for those entities.
        entityToInverseAttributes = new HashMap<ExpEntity, List<ExpAttribute>>();

        for (ExpEntity entity : this.esr.getEntities(this.schemaName).values()){
            List<ExpAttribute> attrs = new ArrayList<ExpAttribute>();
            for (ExpAttribute attr : entity.getAttributes()){
                if (attr.isInverseType()) attrs.add(attr);
            }
            entityToInverseAttributes.put(entity,attrs);
        }

        // Each entity maps to whatever its getAttributes returns, unfiltered, so any inverse
        // attributes in that list appear here as well.
        entityToExplicitAttributes = new HashMap<ExpEntity, List<ExpAttribute>>();

        for (ExpEntity entity : this.esr.getEntities(this.schemaName).values()){
            entityToExplicitAttributes.put(entity,entity.getAttributes());
        }

        entityToRetypedAttributes = new HashMap<ExpEntity, List<ExpAttribute>>();
        retypedAttrToSuperAttr = new HashMap<ExpAttribute, ExpAttribute>();

        for (ExpEntity entity : this.esr.getEntities(this.schemaName).values()){
            List<ExpAttribute> attrs = new ArrayList<ExpAttribute>();
            List<ExpAttribute> tmp = new ArrayList<ExpAttribute>();
            // Derived attributes are checked along with explicit ones, so a derived attribute that
            // redeclares a supertype attribute's type also counts as retyped.
            tmp.addAll(entity.getAttributes());
            tmp.addAll(entity.getDerivedAttributes());
            for (ExpAttribute attr : tmp){
                // This test and getAttrSuperAttr apply the same condition, so each attribute added
                // here gets a non-null entry in retypedAttrToSuperAttr.
                if (attributeContainsDifferentTypes(attr)) {
                    attrs.add(attr);
                    retypedAttrToSuperAttr.put(attr,getAttrSuperAttr(attr));
                }
            }
            entityToRetypedAttributes.put(entity,attrs);
        }

        entityToInheritedAttributes = new HashMap<ExpEntity, List<ExpAttribute>>();

        // attributes inherited from all supertypes of each entity
        for (ExpEntity entity : this.esr.getEntities(this.schemaName).values()){
            List<ExpAttribute> attrs = new ArrayList<ExpAttribute>();
            List<ExpEntity> superTypes = new ArrayList<ExpEntity>();
            // Only each supertype's getAttributes are collected, so derived attributes of
            // supertypes are not included.
            EntityUtil.getAllEntitySuperTypes(this.esr,superTypes,this.schemaName,entity);
            for (ExpEntity superEntity : superTypes) {
                attrs.addAll(superEntity.getAttributes());
            }
            entityToInheritedAttributes.put(entity,attrs);
        }
    }

    /**
     * Example: entity F has attribute x with type ref REAL and subtype E declares x with INTEGER;
     * E's x maps to F's x.
     */
    private Map<ExpAttribute, ExpAttribute> retypedAttrToSuperAttr;

    /**
     * Returns the first attribute, in the order the helper lists supertypes, whose name matches
     * and whose type reference is set and differs; null when none does.
     */
    private ExpAttribute getAttrSuperAttr(ExpAttribute expAttr){
        List<ExpEntity> entityList = new ArrayList<ExpEntity>();
        EntityUtil.getAllEntitySuperTypes(this.esr,entityList,this.schemaName,expAttr.getExpEntity());
        for (ExpEntity tmpEntity : entityList) {
            ExpAttribute tmpAttr = tmpEntity.getAttributesMap().get(expAttr.getName());
            if (tmpAttr != null){
                // A null type reference on either side means the pair never counts as retyped.
                if (tmpAttr.getTypeRef() != null && expAttr.getTypeRef() != null ){
                    if (! tmpAttr.getTypeRef().equals(expAttr.getTypeRef())) return tmpAttr;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getAttrSuperAttr, but it only reports whether such a supertype attribute
     * exists; being public, it also works for attributes outside the cache.
     */
    public boolean attributeContainsDifferentTypes(ExpAttribute expAttr){
        List<ExpEntity> entityList = new ArrayList<ExpEntity>();
        EntityUtil.getAllEntitySuperTypes(this.esr,entityList,this.schemaName,expAttr.getExpEntity());
        for (ExpEntity tmpEntity : entityList) {
            ExpAttribute tmpAttr = tmpEntity.getAttributesMap().get(expAttr.getName());
            if (tmpAttr != null){
                if (tmpAttr.getTypeRef() != null && expAttr.getTypeRef() != null ){
                    if (! tmpAttr.getTypeRef().equals(expAttr.getTypeRef())) return true;
                }
            }
        }
        return false;
    }



    /**
     * Each select maps to every type it refers to, including types reached through nested selects.
     */
    private Map<ExpType, List<ExpType>> selectToTypes;

    private List<ExpType> getSelectsTypes(ExpType exp){
        List<ExpType> types = new ArrayList<ExpType>();
        getSelectTypesInternal(schemaName,this.esr,exp,types);
        return types;
    }

    /**
     * Appends all of exp's referenced types first, then recurses into those that are selects.
     * Example: S refers to T and U, and T is a select referring to V; the list becomes [T, U, V].
     * A non-select exp adds nothing.
     */
    private List<ExpType> getSelectTypesInternal(String modelName,ExpressSchemaReader esr,ExpType exp,List<ExpType> types){
        if (exp.getType() != null && exp.getType().equalsIgnoreCase("select")){
            for (String typeRef : exp.getTypeRefs()){
                types.add(esr.getTypes(modelName).get(typeRef));
            }
            for (String typeRef : exp.getTypeRefs()) {
                ExpType tmpType = esr.getTypes(modelName).get(typeRef);
                if (tmpType.getType() != null && tmpType.getType().equalsIgnoreCase("select"))
                    getSelectTypesInternal(modelName, esr, tmpType, types);
            }
        }
        return types;
    }

    /**
     * Entities reachable from a select only by subtyping; the entities a select names directly are
     * not added to these lists.
     */
    private Map<ExpType,List<ExpEntity>> selectToIndirectEntities;

    private List<ExpEntity> getSelectIndirectEntitiesInternal(ExpType exp){
        List<ExpEntity> entities = new ArrayList<ExpEntity>();
        getSelectIndirectEntitiesInternal(schemaName,this.esr,exp,entities);
        return entities;
    }

    // collects the subtypes of the select's entities, following nested selects
    private List<ExpEntity> getSelectIndirectEntitiesInternal(String modelName,ExpressSchemaReader esr,ExpType exp,List<ExpEntity> entities){
        // Example: S names entity A and select T, and T names B; A has subtype D, and B has
        // subtype C, which has subtype G. The result is [D, C, G].
        if (exp.getType() != null && exp.getType().equalsIgnoreCase("select")){
            for (String entityRef : exp.getEntityRefs()){
                entities.addAll(this.getEntitySubTypes(esr.getEntities(modelName).get(entityRef)));
            }
            for (String typeRef : exp.getTypeRefs()){
                ExpType tmpType = esr.getTypes(modelName).get(typeRef);
                if (tmpType.getType() != null && tmpType.getType().equalsIgnoreCase("select")) getSelectIndirectEntitiesInternal(modelName,esr,tmpType,entities);
            }
        }
        return entities;
    }

    /**
     * Only the entities a select names itself, with no nested selects or subtypes followed.
     */
    private Map<ExpType,List<ExpEntity>> selectToDirectEntities;

    private List<ExpEntity> getSelectDirectEntitiesInternal(ExpType exp){
        List<ExpEntity> entities = new ArrayList<ExpEntity>();
        getSelectDirectEntitiesInternal(schemaName,this.esr,exp,entities);
        return entities;
    }

    private List<ExpEntity> getSelectDirectEntitiesInternal(String modelName,ExpressSchemaReader esr,ExpType exp,List<ExpEntity> entities){
        if (exp.getType() != null && exp.getType().equalsIgnoreCase("select")){
            for (String entityRef : exp.getEntityRefs()){
                entities.add(esr.getEntities(modelName).get(entityRef));
            }
        }
        return entities;
    }

    private List<ExpEntity> getEntitySubTypes(ExpEntity entity) {
        return getEntitySubTypesInternal(new ArrayList<ExpEntity>(),entity);
    }

    /**
     * Scans all schema entities for those whose supertype name equals entity's name, ignoring
     * case, adding each and then recursing into it, which yields every subtype depth first.
     */
    private List<ExpEntity> getEntitySubTypesInternal(List<ExpEntity> list, ExpEntity entity){
        for(ExpEntity tmpEnt : this.esr.getEntities(this.schemaName).values()){
            if (tmpEnt.getSubtypeOf() != null && tmpEnt.getSubtypeOf().equalsIgnoreCase(entity.getName())){
                list.add(tmpEnt);
                getEntitySubTypesInternal(list,tmpEnt);
            }
        }
        return list;
    }

    private Map<ExpEntity,List<ExpAttribute>> entityToInheritedAttributes;

    /**
     * Returns the explicit attributes of all supertypes, not the entity's derived attributes.
     */
    public List<ExpAttribute> getEntityInheritedAttributes(ExpEntity entity){
        return this.entityToInheritedAttributes.get(entity);
    }

    private Map<ExpEntity,List<ExpAttribute>> entityToExplicitAttributes;

    /**
     * Only selects are keys, so any other type gives null.
     */
    public List<ExpEntity> getTypeDirectEntities(ExpType type){
        return this.selectToDirectEntities.get(type);
    }

    public List<ExpEntity> getTypeIndirectEntities(ExpType type){
        return this.selectToIndirectEntities.get(type);
    }

    /**
     * Null for a type that is not a select.
     */
    public List<ExpType> getSelectContainedTypes(ExpType type){
        return this.selectToTypes.get(type);
    }

    public List<ExpAttribute> getEntityInverseAttributes(ExpEntity entity){
        return this.entityToInverseAttributes.get(entity);
    }

    /**
     * Null for an entity that is not among the schema's entities.
     */
    public List<ExpAttribute> getEntityExplicitAttributes(ExpEntity entity){
        return this.entityToExplicitAttributes.get(entity);
    }

    private Map<ExpEntity,List<ExpAttribute>> entityToRetypedAttributes;

    /**
     * The list holds the entity's explicit and derived attributes whose type differs from a
     * same-named supertype attribute; it may be empty.
     */
    public List<ExpAttribute> getEntityRetypedAttributes(ExpEntity entity){
        return this.entityToRetypedAttributes.get(entity);
    }

    private Map<ExpEntity,List<ExpAttribute>> entityToInverseAttributes;

    /**
     * Null for an attribute that was not found to be retyped when the maps were built.
     */
    public ExpAttribute getRetypedAttributeSuperAttribute(ExpAttribute attr){
        return this.retypedAttrToSuperAttr.get(attr);
    }
}
