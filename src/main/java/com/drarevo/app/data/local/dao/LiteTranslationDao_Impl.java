package com.drarevo.app.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.drarevo.app.data.local.entity.LiteTranslationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class LiteTranslationDao_Impl implements LiteTranslationDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<LiteTranslationEntity> __insertAdapter;

  private final EntityInsertAdapter<LiteTranslationEntity> __insertOrReplaceAdapter;

  public LiteTranslationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapter = new EntityInsertAdapter<LiteTranslationEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `lite_translations` (`id`,`gatewayId`,`conversationId`,`senderLabel`,`senderName`,`conversationAvatarUrl`,`senderAvatarUrl`,`isGroup`,`originalText`,`translatedText`,`sttText`,`isVoice`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LiteTranslationEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getGatewayId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getGatewayId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getConversationId());
        }
        if (entity.getSenderLabel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSenderLabel());
        }
        if (entity.getSenderName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSenderName());
        }
        if (entity.getConversationAvatarUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getConversationAvatarUrl());
        }
        if (entity.getSenderAvatarUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSenderAvatarUrl());
        }
        final int _tmp = entity.isGroup() ? 1 : 0;
        statement.bindLong(8, _tmp);
        if (entity.getOriginalText() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getOriginalText());
        }
        if (entity.getTranslatedText() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTranslatedText());
        }
        if (entity.getSttText() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSttText());
        }
        final int _tmp_1 = entity.isVoice() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        if (entity.getCreatedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getCreatedAt());
        }
      }
    };
    this.__insertOrReplaceAdapter = new EntityInsertAdapter<LiteTranslationEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `lite_translations` (`id`,`gatewayId`,`conversationId`,`senderLabel`,`senderName`,`conversationAvatarUrl`,`senderAvatarUrl`,`isGroup`,`originalText`,`translatedText`,`sttText`,`isVoice`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LiteTranslationEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getGatewayId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getGatewayId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getConversationId());
        }
        if (entity.getSenderLabel() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSenderLabel());
        }
        if (entity.getSenderName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getSenderName());
        }
        if (entity.getConversationAvatarUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getConversationAvatarUrl());
        }
        if (entity.getSenderAvatarUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSenderAvatarUrl());
        }
        final int _tmp = entity.isGroup() ? 1 : 0;
        statement.bindLong(8, _tmp);
        if (entity.getOriginalText() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getOriginalText());
        }
        if (entity.getTranslatedText() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getTranslatedText());
        }
        if (entity.getSttText() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getSttText());
        }
        final int _tmp_1 = entity.isVoice() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        if (entity.getCreatedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getCreatedAt());
        }
      }
    };
  }

  @Override
  public Object insert(@NonNull final LiteTranslationEntity item,
      @NonNull final Continuation<? super Unit> $completion) {
    if (item == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapter.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object upsert(@NonNull final LiteTranslationEntity item,
      @NonNull final Continuation<? super Unit> $completion) {
    if (item == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertOrReplaceAdapter.insert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<LiteTranslationEntity>> getAllFlow(@NonNull final String gatewayId) {
    final String _sql = "SELECT * FROM lite_translations WHERE gatewayId = ? ORDER BY createdAt DESC LIMIT 200";
    return FlowUtil.createFlow(__db, false, new String[] {"lite_translations"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (gatewayId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, gatewayId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfGatewayId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gatewayId");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderLabel");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderName");
        final int _columnIndexOfConversationAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationAvatarUrl");
        final int _columnIndexOfSenderAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderAvatarUrl");
        final int _columnIndexOfIsGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isGroup");
        final int _columnIndexOfOriginalText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalText");
        final int _columnIndexOfTranslatedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "translatedText");
        final int _columnIndexOfSttText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sttText");
        final int _columnIndexOfIsVoice = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isVoice");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<LiteTranslationEntity> _result = new ArrayList<LiteTranslationEntity>();
        while (_stmt.step()) {
          final LiteTranslationEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpGatewayId;
          if (_stmt.isNull(_columnIndexOfGatewayId)) {
            _tmpGatewayId = null;
          } else {
            _tmpGatewayId = _stmt.getText(_columnIndexOfGatewayId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpSenderLabel;
          if (_stmt.isNull(_columnIndexOfSenderLabel)) {
            _tmpSenderLabel = null;
          } else {
            _tmpSenderLabel = _stmt.getText(_columnIndexOfSenderLabel);
          }
          final String _tmpSenderName;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null;
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName);
          }
          final String _tmpConversationAvatarUrl;
          if (_stmt.isNull(_columnIndexOfConversationAvatarUrl)) {
            _tmpConversationAvatarUrl = null;
          } else {
            _tmpConversationAvatarUrl = _stmt.getText(_columnIndexOfConversationAvatarUrl);
          }
          final String _tmpSenderAvatarUrl;
          if (_stmt.isNull(_columnIndexOfSenderAvatarUrl)) {
            _tmpSenderAvatarUrl = null;
          } else {
            _tmpSenderAvatarUrl = _stmt.getText(_columnIndexOfSenderAvatarUrl);
          }
          final boolean _tmpIsGroup;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsGroup));
          _tmpIsGroup = _tmp != 0;
          final String _tmpOriginalText;
          if (_stmt.isNull(_columnIndexOfOriginalText)) {
            _tmpOriginalText = null;
          } else {
            _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText);
          }
          final String _tmpTranslatedText;
          if (_stmt.isNull(_columnIndexOfTranslatedText)) {
            _tmpTranslatedText = null;
          } else {
            _tmpTranslatedText = _stmt.getText(_columnIndexOfTranslatedText);
          }
          final String _tmpSttText;
          if (_stmt.isNull(_columnIndexOfSttText)) {
            _tmpSttText = null;
          } else {
            _tmpSttText = _stmt.getText(_columnIndexOfSttText);
          }
          final boolean _tmpIsVoice;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsVoice));
          _tmpIsVoice = _tmp_1 != 0;
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          _item = new LiteTranslationEntity(_tmpId,_tmpGatewayId,_tmpConversationId,_tmpSenderLabel,_tmpSenderName,_tmpConversationAvatarUrl,_tmpSenderAvatarUrl,_tmpIsGroup,_tmpOriginalText,_tmpTranslatedText,_tmpSttText,_tmpIsVoice,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object getAll(@NonNull final String gatewayId,
      @NonNull final Continuation<? super List<LiteTranslationEntity>> $completion) {
    final String _sql = "SELECT * FROM lite_translations WHERE gatewayId = ? ORDER BY createdAt DESC LIMIT 200";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (gatewayId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, gatewayId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfGatewayId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gatewayId");
        final int _columnIndexOfConversationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationId");
        final int _columnIndexOfSenderLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderLabel");
        final int _columnIndexOfSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderName");
        final int _columnIndexOfConversationAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "conversationAvatarUrl");
        final int _columnIndexOfSenderAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderAvatarUrl");
        final int _columnIndexOfIsGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isGroup");
        final int _columnIndexOfOriginalText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalText");
        final int _columnIndexOfTranslatedText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "translatedText");
        final int _columnIndexOfSttText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sttText");
        final int _columnIndexOfIsVoice = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isVoice");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<LiteTranslationEntity> _result = new ArrayList<LiteTranslationEntity>();
        while (_stmt.step()) {
          final LiteTranslationEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpGatewayId;
          if (_stmt.isNull(_columnIndexOfGatewayId)) {
            _tmpGatewayId = null;
          } else {
            _tmpGatewayId = _stmt.getText(_columnIndexOfGatewayId);
          }
          final String _tmpConversationId;
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null;
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId);
          }
          final String _tmpSenderLabel;
          if (_stmt.isNull(_columnIndexOfSenderLabel)) {
            _tmpSenderLabel = null;
          } else {
            _tmpSenderLabel = _stmt.getText(_columnIndexOfSenderLabel);
          }
          final String _tmpSenderName;
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null;
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName);
          }
          final String _tmpConversationAvatarUrl;
          if (_stmt.isNull(_columnIndexOfConversationAvatarUrl)) {
            _tmpConversationAvatarUrl = null;
          } else {
            _tmpConversationAvatarUrl = _stmt.getText(_columnIndexOfConversationAvatarUrl);
          }
          final String _tmpSenderAvatarUrl;
          if (_stmt.isNull(_columnIndexOfSenderAvatarUrl)) {
            _tmpSenderAvatarUrl = null;
          } else {
            _tmpSenderAvatarUrl = _stmt.getText(_columnIndexOfSenderAvatarUrl);
          }
          final boolean _tmpIsGroup;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsGroup));
          _tmpIsGroup = _tmp != 0;
          final String _tmpOriginalText;
          if (_stmt.isNull(_columnIndexOfOriginalText)) {
            _tmpOriginalText = null;
          } else {
            _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText);
          }
          final String _tmpTranslatedText;
          if (_stmt.isNull(_columnIndexOfTranslatedText)) {
            _tmpTranslatedText = null;
          } else {
            _tmpTranslatedText = _stmt.getText(_columnIndexOfTranslatedText);
          }
          final String _tmpSttText;
          if (_stmt.isNull(_columnIndexOfSttText)) {
            _tmpSttText = null;
          } else {
            _tmpSttText = _stmt.getText(_columnIndexOfSttText);
          }
          final boolean _tmpIsVoice;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsVoice));
          _tmpIsVoice = _tmp_1 != 0;
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          _item = new LiteTranslationEntity(_tmpId,_tmpGatewayId,_tmpConversationId,_tmpSenderLabel,_tmpSenderName,_tmpConversationAvatarUrl,_tmpSenderAvatarUrl,_tmpIsGroup,_tmpOriginalText,_tmpTranslatedText,_tmpSttText,_tmpIsVoice,_tmpCreatedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteOlderThan(@NonNull final String cutoffIso,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM lite_translations WHERE createdAt < ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (cutoffIso == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cutoffIso);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
