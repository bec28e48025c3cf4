package com.valtarex.protocols.snmp;

import javax.swing.table.AbstractTableModel;

public class AstractTableModelVarBinds extends AbstractTableModel
{
    VarBindList m_vblist = new VarBindList();

    String m_szColumns[] = { decodedStrings[1], decodedStrings[0],
                             decodedStrings[2] };

    private static final String[] decodedStrings = { decodeString( toXorChars("") ),
          decodeString( toXorChars("") ),
          decodeString( toXorChars("") ) };

    /**
     * Constructor
     */
    public AstractTableModelVarBinds()
    {
    }

    /**
     * Adds a VarBind to the end of VarBindList
     *
     * @param vb VarBind to be inserted
     */
    public void addVarBind(VarBind vb)
    {
        m_vblist.addVarBind(vb);
        fireTableDataChanged();
    }

    /**
     * Removes a VarBind from VarBindList at the specified index
     *
     * @param index to remove
     */
    public void removeVarBindAt(int index)
    {
        try
        {
            m_vblist.removeVarBindAt(index);
            fireTableDataChanged();
        }
        catch(ExceptionInvalidIndex e) { }
    }

    /** Returns the number of columns */
    public int getColumnCount()
    {
        return m_szColumns.length;
    }

    /** Returns the value of column x row */
    public Object getValueAt(int row, int col)
    {
        try
        {
             VarBind vb = m_vblist.varbindAt(row);
             if(col == 0)
                 return vb.getName();
             else if(col == 1)
                 return Integer.toString(vb.getSyntax());
             else if(col == 2)
                 return vb.getStringValue();
        }
        catch(Exception e)
        {
           return "";
        }

        return "";
    }

    /** Returns the number of rows */
    public int getRowCount()
    {
        return m_vblist.size();
    }

    /** Returns the name of the column specified by col */
    public String getColumnName(int col)
    {
        return m_szColumns[col];
    }

    /**
     * Gets the VarBindList within this AstractTableModelVarBinds
     *
     * @return The VarBindList contained in this
     */
    public VarBindList getVarBindList()
    {
        return m_vblist;
    }

    /**
     * Sets the VarBindList within this AstractTableModelVarBinds
     *
     * @param vblist The VarBindList to be contained in this
     */
    public void setVarBindList(VarBindList vblist)
    {
        m_vblist = vblist;
        fireTableDataChanged();
    }
    
     private static char[] toXorChars( String string )
      {
          char[] a = string.toCharArray();
          if(a.length == 1)
              a[0] ^= 0x42;
  
          return a;
      }
  
      private static String decodeString( char[] ac )
      {
          int i = 0;
          for( char[] chars1 = ac; chars1.length > i; i++ )
          {
              char c = chars1[i];
              char c1;
              switch( i % 5 )
              {
              case 0: // '\0'
                  c1 = '\u0074'; // 't'
                  break;
  
              case 1: // '\001'
                  c1 = '\u0070'; // 'p'
                  break;
  
              case 2: // '\002'
                  c1 = '\f';
                  break;
  
              case 3: // '\003'
                  c1 = '^';
                  break;
  
              default:
                  c1 = 'B';
                  break;
              }
              ac[i] = (char)(c ^ c1);
          }
  
          return (new String( ac )).intern();
      }
}
