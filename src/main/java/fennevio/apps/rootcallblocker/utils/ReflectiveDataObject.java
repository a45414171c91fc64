/*
 * Builds toString by reflection over the fields the runtime class itself declares, statics
 * included, inherited ones not. Example: Foo{pkg.Foo@1b6d3586. Data: a = "1"; b = "null"}.
 */
package fennevio.apps.rootcallblocker.utils;

import java.lang.reflect.Field;

public class ReflectiveDataObject 
{
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();				
		sb.append( this.getClass().getSimpleName() ).append("{");
		sb.append(super.toString());
				
		final Field[] fields = getClass().getDeclaredFields();
		for (int i=0, len=fields.length; i<len; i++)
		{
			if (i==0)
				sb.append(". Data: ");
			else sb.append("; ");
			
			sb.append( fields[i].getName() ).append(" = ")
			  .append("\"");
			
			Object value;
			try
			{ 
				fields[i].setAccessible(true);
				value = fields[i].get(this);
			} catch (Exception e)
			{ 
				// If a field cannot be read, the exception message is printed in place of its
				// value.
				value = e.getMessage();
			}
			
			sb.append(value != null ? value.toString() : "null" ).
				append("\"");
		}
		sb.append("}");
		return sb.toString();
	}
}
