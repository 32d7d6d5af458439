/*
 * Keeps a one-dimensional score line over a lateral range as an ordered list of adjacent sections,
 * each an interval with a value. init installs one default section spanning the whole range.
 * addSection clips an interval to that range, splits the sections at its ends and adds its value
 * to each part it covers; merge replays another horizon's sections the same way. Split pieces come
 * from a static pool shared by all horizons, which prepareSectionPool recycles, so callers reset
 * the pool before refilling horizons each round. findWinner picks the highest-valued section, and
 * reset and next walk the list with a cursor.
 */
package com.lannolor.deathrace.ai;

import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.ObjectPool;

import java.util.Enumeration;

public class Horizon
{
	/**
	 * Shared by every Horizon; the static block fills it with Section objects once, up to the
	 * pool's size.
	 */
	private static final ObjectPool poolSections = new ObjectPool(100);
	
	private Vector _sections;
	private Section _default;
	
	private int _index;
	
	static
	{
		initSectionPool();
	}
	
	private static void initSectionPool()
	{
		final int size = poolSections.size();
		for(int i = 0; i < size; i++)
		{
			poolSections.add(new Section());
		}
	}
	
	public static void prepareSectionPool()
	{
		poolSections.reset();
	}
	
	public Horizon()
	{
		_sections = new Vector(10);
	}
	
	public void init(final long min,
			         final long max,
			         final int value)
	{
		// The default section is allocated directly, not from the pool, so pool resets do not
		// reuse it.
		_default = new Section(min, max, value);
		_sections.removeAllElements();
		_sections.addElement(_default);
		reset();
	}
	
	public long getHMin()
	{
		return _default.getMin();
	}
	
	public long getHMax()
	{
		return _default.getMax();
	}
	
	/**
	 * Returns the section at the cursor; after reset the cursor is -1, so next must be called
	 * first.
	 */
	public Section getSection()
	{
		return (Section)_sections.elementAt(_index);
	}
	
	public Vector getSections()
	{
		return _sections;
	}
	
	/**
	 * Because the comparison is strict, the first section among equal top values wins; null comes
	 * only from an empty list.
	 */
	public Section findWinner()
	{
		int highest = Integer.MIN_VALUE;
		Section winner = null;
		
		final int size = _sections.size();
		for(int i = 0; i < size; i++)
		{
			final Section section = (Section)_sections.elementAt(i);
			final int value = section.getValue();
			if(value > highest)
			{
				highest = value;
				winner = section;
			}
		}
		
		return winner;
	}
	
	public void optimize()
	{
		final int size = _sections.size();
		for(int i = 0; i < size; i++)
		{
			final Section section = (Section)_sections.elementAt(i);
			section.calcOffset();
		}
	}
	
	/**
	 * Adjacent sections share their boundary point and the scan returns the first match, so a
	 * boundary value resolves to the left section.
	 */
	private int findSection(final long value)
	{
		final int size = _sections.size();
		int i = 0;
		while(i < size)
		{
			final Section section = (Section)_sections.elementAt(i);
			if(value >= section.getMin() && value <= section.getMax())
			{
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	private void updateValues(final int start,
			                  final int end,
			                  final int value)
	{
		// End is exclusive: addSection passes index2, so the sections between the two ends are
		// updated.
		for(int i = start; i < end; i++)
		{
			Section section = (Section)_sections.elementAt(i);
			section.update(value);
		}
	}
	
	public void addSection(final Section section)
	{
		addSection(section.getMin(), section.getMax(), section.getValue());
	}
	
	public void addSection(final long min,
			               final long max,
			               final int value)
	{
		// Intervals wholly outside the range are ignored.
		if(min > getHMax() || max < getHMin())
		{
			return; //Non-visible object
		}
		
		// lower and upper are the interval clipped to the range.
		final long lower = Math.max(min, getHMin());
		final long upper = Math.min(max, getHMax());
		
		final int index1 = findSection(lower);
		final int index2 = findSection(upper);
		
		// When both ends fall in one section, it is split into up to three pieces, the middle one
		// taking the old value plus the new. On a default [-10000,10000] valued 0, adding
		// [-500,300] with -100 gives [-10000,-500] 0, [-500,300] -100 and [300,10000] 0.
		if (index1 == index2)
		{
			Section s = (Section)_sections.elementAt(index1);

			Section ns1 = null;
			if(s.getMin() != lower)
			{
				ns1 = (Section)poolSections.next();
				ns1.setSection(s.getMin(), lower, s.getValue());
			}

			Section ns3 = null;
			if(s.getMax() != upper)
			{
				ns3 = (Section)poolSections.next();
				ns3.setSection(upper, s.getMax(), s.getValue());
			}

			if(ns1 == null && ns3 == null)
			{
				s.update(value);
			}
			else
			{
				_sections.removeElementAt(index1);
				Section ns2 = (Section)poolSections.next();
				ns2.setSection(lower, upper, s.getValue() + value);

				if(ns1 == null)
				{
					_sections.insertElementAt(ns2, index1); 
					_sections.insertElementAt(ns3, index1 + 1);
				}
				else if(ns3 == null)
				{
					_sections.insertElementAt(ns1, index1); 
					_sections.insertElementAt(ns2, index1 + 1);
				}
				else
				{
					_sections.insertElementAt(ns1, index1); 
					_sections.insertElementAt(ns2, index1+1);
					_sections.insertElementAt(ns3, index1+2);
				}
			}
		}
		else
		{
			// When the ends fall in different sections, each section strictly between them gets
			// the value, and each end section is either updated whole or split at lower or upper.
			updateValues(index1 + 1, index2, value);
			
			Section s1 = (Section)_sections.elementAt(index1);
			Section s2 = (Section)_sections.elementAt(index2);
			
			int offset = 0;
			
			if(s1.getMin() == lower)
			{
				s1.update(value);
			}
			else if(s1.getMax() != lower)
			{
				Section ns1 = (Section)poolSections.next();
				ns1.setSection(s1.getMin(), lower, s1.getValue());
				
				Section ns2 = (Section)poolSections.next();
				ns2.setSection(lower, s1.getMax(), s1.getValue() + value);
				
				_sections.removeElementAt(index1);
				_sections.insertElementAt(ns1,index1);
				// offset counts the extra element inserted before index2, so s2 now sits at index2
				// + offset.
				offset++;
				_sections.insertElementAt(ns2,index1+1);
			}
			
			if(s2.getMax() == upper)
			{
				s2.update(value);
			}
			else if(s2.getMin() != upper)
			{
				Section ns3 = (Section)poolSections.next();
				ns3.setSection(s2.getMin(), upper, s2.getValue() + value);
				
				Section ns4 = (Section)poolSections.next();
				ns4.setSection(upper, s2.getMax(), s2.getValue());
				_sections.removeElementAt(index2 + offset);
				_sections.insertElementAt(ns3, index2 + offset);
				offset++;
				_sections.insertElementAt(ns4, index2+offset);
			}
		}
	}
	
	public void merge(final Horizon h)
	{
		// Sums another horizon's sections into this one; its default section spans its whole
		// range, so that value is added across the overlap too.
		final Vector v = h.getSections();
		final int size = v.size();
		for(int i = 0; i < size; i++)
		{
			final Section section = (Section)v.elementAt(i);
			addSection(section);
		}
	}
	
	public void filterByDistance(final long c, final int delta)
	{
		final int size = _sections.size();
		for(int i = 0; i < size; i++)
		{
			final Section s = (Section)_sections.elementAt(i);
			// Each section is scaled relative to centre c, the range maximum and delta.
			s.scale(c, getHMax(), delta);
		}
	}
	
	public void reset()
	{
		_index = -1;
	}

	public boolean isLast()
	{
		return _index == _sections.size() - 1;
	}
	
	public Section next()
	{
		if(!isLast())
		{
			_index++;
		}
		return (Section)_sections.elementAt(_index);
	}
	
	public Section next(final int minValue)
	{
		// Skips sections valued at or below minValue but stops at the last section whatever its
		// value; returns null when the cursor is already at the last.
		if(_index != _sections.size() - 1)
		{
			Section section;
			do
			{
				section = next();
			} while(section != null && section.getValue() <= minValue && !isLast());
			return section;
		}

		return null;
	}
	
	public String toString()
	{
		final StringBuffer buff = new StringBuffer();
		buff.append("\n");
		final Enumeration e = _sections.elements();
		while(e.hasMoreElements())
		{
			final Section s = (Section)e.nextElement();
			buff.append(s.toString());
			buff.append("\n");
		}
		
		return buff.toString();
	}
}
