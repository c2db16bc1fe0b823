package z9.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.CollectionType;
import org.hibernate.type.CompositeType;
import org.hibernate.type.Type;
import org.joda.time.ReadableInstant;
import org.json.JSONArray;
import org.json.JSONObject;

import edu.umd.cs.findbugs.annotations.Nullable;

import z9.meta.annotations.PropertyFilter;
import z9.meta.intermediate.ObjRef;
import z9.obfuscation.Obfuscate;

/**
 * The mapped object model of the daemon's database.
 */
@Obfuscate
public class ObjectModel {
	private final SessionFactory sessionFactory;

	public ObjectModel(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/** Initializes the object and its mapped associations and collections (one level), for use after its session. */
	public void fullyLoad(Object obj) {
		if (obj == null)
			return;
		Hibernate.initialize(obj);
		ClassMetadata classMetadata = sessionFactory.getClassMetadata(Hibernate.getClass(obj));
		if (classMetadata != null)
			for (Object value : classMetadata.getPropertyValues(obj))
				Hibernate.initialize(value);
	}

	/**
	 * @return the intermediate form of {@code obj}, a mapped object or a collection of them: Map/List trees in which an
	 *         object has {@code "_class"} (simple name), {@code "unid"} and its mapped properties, an association is an
	 *         {@link ObjRef}, an enum its name and a date ISO-8601
	 * @param asClass the mapped class to describe {@code obj} as; null: its own
	 */
	public Object toIntermediate(Object obj, @Nullable Class<?> asClass, @Nullable PropertyFilter propertyFilter) {
		if (obj instanceof Collection<?> objs) {
			List<Object> ret = new ArrayList<>();
			for (Object o : objs)
				ret.add(toIntermediate(o, asClass, propertyFilter));
			return ret;
		}
		ClassMetadata metadata = obj == null ? null : sessionFactory.getClassMetadata(asClass != null ? asClass : getObjRefClass(obj.getClass()));
		if (metadata == null)
			return toIntermediateValue(obj, null, propertyFilter);
		Map<String, Object> ret = new LinkedHashMap<>();
		ret.put("_class", metadata.getMappedClass().getSimpleName());
		ret.put("unid", metadata.getIdentifier(obj));
		putProperties(ret, metadata.getMappedClass(), metadata.getPropertyNames(), metadata.getPropertyValues(obj), metadata.getPropertyTypes(),
				propertyFilter);
		return ret;
	}

	private void putProperties(Map<String, Object> map, Class<?> clazz, String[] names, Object[] values, Type[] types,
			@Nullable PropertyFilter propertyFilter) {
		for (int i = 0; i < names.length; i++)
			if (propertyFilter == null || propertyFilter.include(clazz, names[i]))
				map.put(names[i], toIntermediateValue(values[i], types[i], propertyFilter));
	}

	private Object toIntermediateValue(Object value, @Nullable Type type, @Nullable PropertyFilter propertyFilter) {
		if (value == null)
			return null;
		if (type != null && type.isEntityType())
			return toObjRef(value);
		if (type instanceof CollectionType collectionType) {
			Type elementType = collectionType.getElementType(sessionFactory.unwrap(SessionFactoryImplementor.class));
			if (value instanceof Map<?, ?> map) {
				Map<String, Object> ret = new LinkedHashMap<>();
				map.forEach((k, v) -> ret.put(k instanceof Enum<?> e ? e.name() : String.valueOf(k), toIntermediateValue(v, elementType, propertyFilter)));
				return ret;
			}
			List<Object> ret = new ArrayList<>();
			for (Object v : (Collection<?>) value)
				ret.add(toIntermediateValue(v, elementType, propertyFilter));
			return ret;
		}
		if (type instanceof CompositeType compositeType) {
			Map<String, Object> ret = new LinkedHashMap<>();
			putProperties(ret, value.getClass(), compositeType.getPropertyNames(), compositeType.getPropertyValues(value, EntityMode.POJO),
					compositeType.getSubtypes(), propertyFilter);
			return ret;
		}
		if (value instanceof Enum<?> e)
			return e.name();
		if (value instanceof Date date)
			return date.toInstant().toString();
		if (value instanceof ReadableInstant instant)
			return instant.toString();
		return value;
	}

	/** @return a ref to the mapped object */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ObjRef<Object> toObjRef(Object obj) {
		return new ObjRef(getObjRefClass(obj.getClass()), (Integer) sessionFactory.getPersistenceUnitUtil().getIdentifier(obj));
	}

	/** @return the mapped class that refs to objects of {@code clazz} name: itself, or the mapped class it extends (a proxy's) */
	@SuppressWarnings("unchecked")
	public <T> Class<T> getObjRefClass(Class<?> clazz) {
		Class<?> mapped = clazz;
		while (mapped != null && sessionFactory.getClassMetadata(mapped) == null)
			mapped = mapped.getSuperclass();
		return (Class<T>) (mapped == null ? clazz : mapped);
	}

	public Json json() {
		return Json.INSTANCE;
	}

	/** Turns intermediate forms into org.json values. */
	public static final class Json {
		private static final Json INSTANCE = new Json();

		public Object intermediateToJSON(Object intermediate) {
			if (intermediate == null)
				return JSONObject.NULL;
			if (intermediate instanceof ObjRef<?> ref)
				return new JSONObject().put("_class", ref.getClazz().getSimpleName()).put("unid", ref.getUnid());
			if (intermediate instanceof Map<?, ?> map) {
				JSONObject ret = new JSONObject();
				map.forEach((k, v) -> ret.put(String.valueOf(k), intermediateToJSON(v)));
				return ret;
			}
			if (intermediate instanceof Collection<?> collection) {
				JSONArray ret = new JSONArray();
				for (Object o : collection)
					ret.put(intermediateToJSON(o));
				return ret;
			}
			return intermediate;
		}
	}
}
